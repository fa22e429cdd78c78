/*
 * Stand-in for the Facebook SDK 3.x Graph request. Facebook's Graph servers can't be reached from
 * here: a POST to me/photos is taken when the session is open with publish_stream, the photo is
 * not empty and the device has a connected network, and each answer is logged.
 */
package com.facebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/** Answers on a background thread, then calls the callback on the UI thread. */
	public AsyncTask<Void, Void, Response> executeAsync() {
		return new AsyncTask<Void, Void, Response>() {
			@Override
			protected Response doInBackground(Void... none) {
				FacebookRequestError error = check();
				Log.d("Request", httpMethod + " " + graphPath + " \"" + parameters.getString("message") + "\": "
						+ (error == null ? "posted" : error));
				return new Response(error);
			}

			@Override
			protected void onPostExecute(Response response) {
				callback.onCompleted(response);
			}
		}.execute();
	}

	/**
	 * Decides the answer here; the SDK sends the request to the Graph API and reports the server's
	 * error.
	 */
	private FacebookRequestError check() {
		if (!"me/photos".equals(graphPath)) {
			return new FacebookRequestError("unknown request");
		}
		if (!session.isOpened() || !session.getPermissions().contains("publish_stream")) {
			return new FacebookRequestError("publish_stream not granted");
		}
		byte[] source = parameters.getByteArray("source");
		if (source == null || source.length == 0) {
			return new FacebookRequestError("no photo");
		}
		ConnectivityManager connectivity = (ConnectivityManager) session.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return new FacebookRequestError("no network");
		}
		return null;
	}
}
