/* Stand-in for the Facebook SDK 3.x session states that Croods and the Session stand-in use. */
package com.facebook;

/**
 * Lacks CLOSED, which the SDK has.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED
}
