/*
 * Runs one HTTP request on a background thread and hands the outcome to a RemoteRequestListener.
 * start() spawns a thread running RequestTask, which picks an SSL-configured client for https URLs
 * and a default client otherwise. A response goes to onHttpResponse; any caught failure leads to
 * onTextResult with a null text.
 */
package com.dralelix.sdk.core;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

import com.dralelix.sdk.util.DraleLixLog;

public class RemoteRequest {
	private HttpUriRequest request = null;
	String url = null;
	RemoteRequestListener listener = null;
	
	public RemoteRequest(HttpUriRequest request, RemoteRequestListener listener) {
		this.request = request;
		// The URL text is kept for logging and for both listener callbacks.
		this.url = request.getURI().toString();
		this.listener = listener;
		DraleLixLog.debug("RemoteRequest", "Creating RemoteRequest for url: " + url);
	}

	final HttpResponse execute() throws SSLException, ParseException, IOException {
		HttpClient client = new DefaultHttpClient();
		// A new client is built on every call.
		return client.execute(request);
	}

	final HttpResponse executeWithSsl() throws SSLException, ParseException, IOException {
		final DefaultHttpClient base = new DefaultHttpClient();
		final SchemeRegistry registry = new SchemeRegistry();
		final SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
		factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		// This registry holds only the https scheme, with 443 as its default port.
		registry.register(new Scheme("https",factory, 443));
		final SingleClientConnManager mgr = new SingleClientConnManager(base.getParams(), registry);
		final DefaultHttpClient base2 = new DefaultHttpClient(mgr, base.getParams());
		return base2.execute(request);
	}

	/** Executes the request and hands the response to the {@link #listener}, or a null text when none came */
	private class RequestTask implements Runnable {
		@Override public void run() {
			HttpResponse httpResponse = null;
			try {
				// The scheme check ignores case, so "HTTPS" URLs also take the SSL path.
				httpResponse = ("https".equalsIgnoreCase(request.getURI().getScheme())) ? executeWithSsl() : execute();
			} catch (SSLException e1) {
				DraleLixLog.error("RemoteRequest", "SSLException while requesting url: " + url);
				e1.printStackTrace();
			} catch (HttpHostConnectException e2) {
				DraleLixLog.error("RemoteRequest", "HttpHostConnectException while requesting url: " + url);
				e2.printStackTrace();
			} catch (ClientProtocolException e3) {
				DraleLixLog.error("RemoteRequest", "ClientProtocolException while requesting url: " + url);
				e3.printStackTrace();
			} catch (ParseException e4) {
				DraleLixLog.error("RemoteRequest", "ParseException while requesting url: " + url);
				e4.printStackTrace();
			} catch (IOException e5) {
				DraleLixLog.error("RemoteRequest", "IOException while requesting url: " + url);
				e5.printStackTrace();
			} catch (IllegalArgumentException e6) {
				DraleLixLog.error("RemoteRequest", "IllegalArgumentException while requesting url: " + url);
				e6.printStackTrace();
			}
			
			// Every caught exception leaves the response null and ends here; exceptions not listed
			// escape the thread.
			if (httpResponse == null){
				DraleLixLog.error("RemoteRequest", "null result for request to url: " + url);
				listener.onTextResult(url, null);
				return;
			}
			listener.onHttpResponse(url, httpResponse);
			DraleLixLog.debug("RemoteRequest", "Successful request for url: " + url);
		}
	}

	public void start() {
		// Without a listener nothing is executed.
		if(listener == null) return;
		// Each call starts a separate thread and executes the request again.
		new Thread(new RequestTask()).start();
	}
}
