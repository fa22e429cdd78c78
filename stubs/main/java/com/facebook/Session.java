/*
 * Stand-in for the Facebook SDK 3.x session. Facebook's login servers can't be reached from here
 * and a sign-in service is not rebuilt: the login and permission screens are an activity started
 * for result, whose RESULT_OK grants what was asked. The token is cached in the app's preferences.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private final Activity activity;
		private List<String> permissions = Collections.emptyList();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;
		private int requestCode;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}

	/** The request code of the SDK's login activity. */
	private static final int LOGIN_REQUEST_CODE = 64206;
	private static final String LOGIN_ACTION = "com.facebook.LOGIN";
	private static final String TOKEN = "com.facebook.Session.token";
	private static final String STATE = "com.facebook.Session.state";
	private static final String PERMISSIONS = "com.facebook.Session.permissions";

	private static Session activeSession;

	final Context context;
	private SessionState state;
	private List<String> permissions;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private int pendingRequestCode = -1;
	private List<String> pendingPermissions;

	public Session(Context context) {
		this.context = context;
		SharedPreferences cache = tokenCache();
		permissions = new ArrayList<String>(cache.getStringSet(PERMISSIONS, Collections.<String>emptySet()));
		state = cache.contains(TOKEN) ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(STATE, session.state.name());
		bundle.putStringArrayList(PERMISSIONS, new ArrayList<String>(session.permissions));
	}

	/** tokenCache is not used: the token is always cached in the app's preferences. */
	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
		if (bundle == null || !bundle.containsKey(STATE)) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(bundle.getString(STATE));
		session.permissions = bundle.getStringArrayList(PERMISSIONS);
		session.addCallback(callback);
		return session;
	}

	/**
	 * allowLoginUI is ignored, and the session opens for publishing with no permissions asked; in
	 * Facebook SDK 3.x this call opens for reading, and with allowLoginUI false and no cached
	 * token it returns null without opening.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForPublish(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void openForPublish(OpenRequest request) {
		addCallback(request.callback);
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED);
		} else {
			setState(SessionState.OPENING);
			startLogin(request.activity, request.permissions, LOGIN_REQUEST_CODE);
		}
	}

	/**
	 * A request that is still pending is simply replaced here; the SDK throws
	 * UnsupportedOperationException instead.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		startLogin(request.activity, request.permissions, request.requestCode);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != pendingRequestCode) {
			return;
		}
		pendingRequestCode = -1;
		boolean granted = resultCode == Activity.RESULT_OK;
		if (state == SessionState.OPENING) {
			if (granted) {
				permissions = new ArrayList<String>(pendingPermissions);
				cacheToken();
			}
			setState(granted ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED);
		} else if (granted) {
			permissions.removeAll(pendingPermissions);
			permissions.addAll(pendingPermissions);
			cacheToken();
			setState(SessionState.OPENED_TOKEN_UPDATED);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}

	private void startLogin(Activity activity, List<String> permissions, int requestCode) {
		pendingPermissions = permissions;
		pendingRequestCode = requestCode;
		activity.startActivityForResult(new Intent(LOGIN_ACTION), requestCode);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, null);
		}
	}

	private SharedPreferences tokenCache() {
		return context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
	}

	private void cacheToken() {
		tokenCache().edit().putString(TOKEN, UUID.randomUUID().toString())
				.putStringSet(PERMISSIONS, new HashSet<String>(permissions)).commit();
	}
}
