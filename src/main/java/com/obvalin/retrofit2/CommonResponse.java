package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * The envelope of every server answer: a status code, a message and the data.
 */
public class CommonResponse {
    private int status;
    private String message;
    private JsonElement data;
    private String app_id;

    /**
     * The id of the queued offline item that the request sent, echoed back.
     */
    public String getAppId() {
        return app_id;
    }

    /**
     * The data as a String when it is text, else as its JSON.
     */
    public Object getDataObject() {
        return data != null && data.isJsonPrimitive() ? data.getAsString() : data;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The data as text, such as the address of a file the server made.
     */
    public String getData() {
        if (data == null || data.isJsonNull())
            return null;
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    public JsonElement getJsonData() {
        return data;
    }

    public <T> T toResponseModel(Class<T> classOfT) {
        return new Gson().fromJson(data, classOfT);
    }
}
