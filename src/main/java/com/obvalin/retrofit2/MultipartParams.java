/*
 * Collects request parts in a map for the multipart ApiInterface calls, each text value as a
 * plain-text part and each file as a binary part.
 */
package com.obvalin.retrofit2;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The parts of a multipart request; values are sent as text parts and null values are left out.
 */
public class MultipartParams {
    private static final MediaType TEXT = MediaType.parse("text/plain");
    private final Map<String, RequestBody> map;

    private MultipartParams(Builder builder) {
        map = builder.map;
    }

    public Map<String, RequestBody> getMap() {
        return map;
    }

    public static class Builder {
        private final Map<String, RequestBody> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (value != null)
                map.put(key, RequestBody.create(String.valueOf(value), TEXT));
            return this;
        }

        public Builder addFile(String key, java.io.File file) {
            // Retrofit writes the key inside the part's quoted name, so closing that quote adds a
            // filename: key "photo" with file "a.jpg" gives name="photo"; filename="a.jpg".
            map.put(key + "\"; filename=\"" + file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")));
            return this;
        }

        public MultipartParams build() {
            return new MultipartParams(this);
        }
    }
}
