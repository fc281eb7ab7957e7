/*
 * Callback for list loads: success and failure each deliver a list, while a non-success response
 * is passed on raw.
 */
package com.melvolor.autobud.models;

import java.util.List;

import retrofit2.Response;

public interface OfflineCallback<T> {
	public void handleSuccess(List<T> result);
	public void handleFailure(List<T> result);
	public void handleInSuccess(Response<ListResponse<T>> response);
}
