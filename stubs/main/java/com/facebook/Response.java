/* Stand-in for the Facebook SDK 3.x Graph response: it carries the request's error, if any. */
package com.facebook;

/**
 * Carries only the error; the SDK's also gives the answer's graph object.
 */
public class Response {

	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
