/* Stand-in for the Facebook SDK 3.x error of a failed Graph request. */
package com.facebook;

/**
 * toString gives only the message, unlike the SDK's, which adds status and codes.
 */
public class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return errorMessage;
	}
}
