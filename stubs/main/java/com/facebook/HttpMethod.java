/* Stand-in for the Facebook SDK 3.x HTTP methods of a Graph request. */
package com.facebook;

/**
 * Only POST, unlike the SDK, which also has GET and DELETE.
 */
public enum HttpMethod {
	POST
}
