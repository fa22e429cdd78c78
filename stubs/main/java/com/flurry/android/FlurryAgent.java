/*
 * Stand-in for the Flurry analytics SDK, an outside service that is not rebuilt: each call logs
 * what it receives.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	/**
	 * Only logs, unlike Flurry's SDK, which reports to Flurry.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession");
	}

	public static void logEvent(String eventName) {
		Log.d(TAG, "logEvent " + eventName);
	}
}
