/*
 * Result-or-failure callback that HttpRequest.postForBytesAsync uses to report asynchronous calls.
 */
package com.brarorex.embedded.mf.ricoh.http;

public interface ApiCallback<T> {
    void onSuccess(T result);
    void onFailure(Exception e);
}
