/*
 * Immutable holder for the status code, converted body and error text that HttpRequest returns.
 */
package com.brarorex.embedded.mf.ricoh.http;

import com.google.gson.Gson;

import java.net.HttpURLConnection;

public class ResponseWrapper<T> {
    /**
     * Status for errors with no HTTP reply at all, set by the message-only constructor; it never
     * counts as OK.
     */
    public static final int ERROR_STATUS_CODE = -1;
    private final int statusCode;
    private final T response;
    private final String error;

    public ResponseWrapper(int statusCode, T response, String error) {
        this.statusCode = statusCode;
        this.response = response;
        this.error = error;
    }

    public ResponseWrapper(int statusCode, T response) {
        this(statusCode, response, null);
    }

    public ResponseWrapper(String error) {
        this(ERROR_STATUS_CODE, null, error);
    }

    public int getStatusCode() {

        return this.statusCode;
    }

    public T getResponse() {

        return this.response;
    }

    public String getError() {

        return this.error;
    }

    public boolean isError() {

        return !isOK();
    }

    /**
     * True only for exactly 200, so a 201 or 204 makes isError true.
     */
    public boolean isOK() {

        return (this.statusCode == HttpURLConnection.HTTP_OK);
    }

    /**
     * Gson serializes the three fields, for example {"statusCode":200,"response":"ok"}, and omits
     * null fields by default.
     */
    @Override
    public String toString() {

        return new Gson().toJson(this);
    }
}
