package com.obvalin.retrofit2.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * A failed request: the server's status code and message, or the network error.
 */
public class APIError<T> {
    private final int statusCode;
    private final String message;
    private final JsonElement data;

    public APIError(int statusCode, String message) {
        this(statusCode, message, null);
    }

    public APIError(int statusCode, String message, JsonElement data) {
        this.statusCode = statusCode;
        this.message = message;
        this.data = data;
    }

    /**
     * The data that came with the error, read as the model; null when there is none.
     */
    public <M> M toResponseModel(Class<M> classOfM) {
        return data == null ? null : new Gson().fromJson(data, classOfM);
    }

    /**
     * The id of the queued offline item, when the error's data carries it.
     */
    public String getAppId() {
        return data != null && data.isJsonObject() && data.getAsJsonObject().has("app_id") ? data.getAsJsonObject().get("app_id").getAsString() : null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
