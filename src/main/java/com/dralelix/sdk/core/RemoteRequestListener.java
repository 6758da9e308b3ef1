package com.dralelix.sdk.core;

import org.apache.http.HttpResponse;

/**
 * Interface for managing incoming responses from a {@link RemoteRequest}
 *
 */
public interface RemoteRequestListener {
	/**
	 * Called with the HTTP response of a request
	 * @param url URL of the request
	 * @param httpResponse HTTP response of the request
	 */
	void onHttpResponse(String url, HttpResponse httpResponse);
	/**
	 * Called with a text result for a request
	 * @param url URL of the request
	 * @param response text received for the request, or null when the request failed
	 */
	void onTextResult(String url, String response);
}
