// Stand-in for the Facebook SDK 3.x (com.facebook.Session), which is not served. Facebook sign-in
// can't be had here, so no session opens by itself: a session asked to open waits (OPENING) until
// a test's own call to Session.openWithUser gives the signed-in user; then it opens with the
// permissions it asked for, and Graph requests made with it answer from that user (see Request).
// The user is then remembered as a cached login, so later sessions open at once, until
// closeAndClearTokenInformation clears it.
package com.facebook;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private final Activity activity;
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
			// The activity is kept but never used; the SDK starts its login screen from it.
			this.activity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
		}
	}

	private static Session activeSession;
	/** The signed-in user of the cached login, or null when nobody is signed in. */
	private static JSONObject signedInUser;
	private static final List<Session> waiting = new ArrayList<Session>();

	private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state;
	private JSONObject user;

	public Session(Context context) {
		// The context is ignored here: whether a token counts as loaded depends only on the static
		// signed-in user, whereas the SDK reads its token cache.
		state = signedInUser != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	/**
	 * The test's sign-in: the person signing in is {@code user} (Graph fields such as id, name,
	 * gender, birthday, email, link, and "friends" as a list of user objects). Every session
	 * waiting to open opens now.
	 */
	public static void openWithUser(JSONObject user) {
		List<Session> opening;
		synchronized (Session.class) {
			signedInUser = user;
			opening = new ArrayList<Session>(waiting);
			waiting.clear();
		}
		for (Session session : opening) {
			session.open(user);
		}
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			List<String> permissions, StatusCallback callback) {
		Session session = new Session(activity);
		if (!allowLoginUI && session.state != SessionState.CREATED_TOKEN_LOADED) {
			return null;
		}
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setPermissions(permissions).setCallback(callback));
		return session;
	}

	public final synchronized boolean isOpened() {
		return state.isOpened();
	}

	public final synchronized boolean isClosed() {
		return state.isClosed();
	}

	public final synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public final void openForRead(OpenRequest request) {
		JSONObject cached;
		synchronized (this) {
			if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED
					&& state != SessionState.OPENING) {
				throw new UnsupportedOperationException("Session: an attempt was made to open a session that is already open or closed.");
			}
			if (request.callback != null) {
				callbacks.add(request.callback);
			}
			permissions.clear();
			permissions.addAll(request.permissions);
		}
		synchronized (Session.class) {
			cached = signedInUser;
			if (cached == null && !waiting.contains(this)) {
				waiting.add(this);
			}
		}
		if (cached != null) {
			open(cached);
		} else {
			changeState(SessionState.OPENING, null);
		}
	}

	/** The signed-in user grants the permissions asked for. */
	public final void requestNewReadPermissions(NewPermissionsRequest request) {
		synchronized (this) {
			if (!state.isOpened()) {
				throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
			}
			for (String permission : request.permissions) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
		}
		// Permissions are added at once with no dialog, unlike the SDK, which shows the permission
		// screen and finishes only through the activity's onActivityResult.
		changeState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public final void closeAndClearTokenInformation() {
		synchronized (Session.class) {
			signedInUser = null;
			waiting.remove(this);
		}
		boolean wasClosed;
		synchronized (this) {
			wasClosed = state.isClosed();
			user = null;
		}
		if (!wasClosed) {
			changeState(SessionState.CLOSED, null);
		}
	}

	/** The user this session was opened with, or null while it is not open. */
	synchronized JSONObject getUser() {
		return state.isOpened() ? user : null;
	}

	private void open(JSONObject signedIn) {
		synchronized (this) {
			if (state.isClosed() || state.isOpened()) {
				return;
			}
			user = signedIn;
		}
		changeState(SessionState.OPENED, null);
	}

	private void changeState(SessionState newState, Exception exception) {
		List<StatusCallback> toCall;
		synchronized (this) {
			state = newState;
			toCall = new ArrayList<StatusCallback>(callbacks);
		}
		// Callbacks run at once on the calling thread, even on a test thread that calls
		// openWithUser; the SDK posts them through a handler instead.
		for (StatusCallback callback : toCall) {
			callback.call(this, newState, exception);
		}
	}
}
