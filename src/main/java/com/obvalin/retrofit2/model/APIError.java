package com.obvalin.retrofit2.model;

/**
 * A failed request: the server's status code and message, or the network error.
 */
public class APIError<T> {
    private final int statusCode;
    private final String message;

    public APIError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
