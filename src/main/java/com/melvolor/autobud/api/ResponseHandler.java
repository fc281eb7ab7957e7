/*
 * Receives one outcome of a call: a 2xx success, another status code, or a transport failure.
 */
package com.melvolor.autobud.api;

import retrofit2.Response;

public interface ResponseHandler<T> {

    void handleSuccess(Response<T> response);

    void handleInSuccess(Response<T> response);

    void handleFailure();

}
