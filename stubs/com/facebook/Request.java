// Stand-in for the Facebook SDK 3.x (com.facebook.Request), which is not served. The Graph API
// can't be reached here, so a request is answered from the user its session was opened with (see
// Session.openWithUser): "me" is that user, "me/<edge>" is {"data": the user's list under that
// name} (e.g. "me/friends"). A request without an open session gets an error and no graph object.
// executeAsync delivers the answer on the main thread, as the real one does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private Bundle parameters = new Bundle();
	private Callback callback;

	public Request(Session session, String graphPath) {
		this.session = session;
		this.graphPath = graphPath;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		Request request = new Request(session, "me");
		request.setCallback(new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					GraphObject graphObject = response.getGraphObject();
					callback.onCompleted(graphObject == null ? null
							: GraphObject.Factory.create(graphObject.getInnerJSONObject(), GraphUser.class), response);
				}
			}
		});
		return request;
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		Request request = new Request(session, "me/friends");
		request.setCallback(new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					GraphObject graphObject = response.getGraphObject();
					callback.onCompleted(graphObject == null ? null
							: graphObject.getPropertyAsList("data", GraphUser.class), response);
				}
			}
		});
		return request;
	}

	/**
	 * The parameters are stored but answer never reads them, so fields and other query parameters
	 * don't shape the reply here, unlike the SDK, which sends them with the Graph request.
	 */
	public final void setParameters(Bundle parameters) {
		this.parameters = parameters != null ? parameters : new Bundle();
	}

	public final void setCallback(Callback callback) {
		this.callback = callback;
	}

	public final Response executeAndWait() {
		return answer();
	}

	/**
	 * This returns nothing, whereas the SDK returns a RequestAsyncTask and runs the request in the
	 * background; here the answer is computed at once on the calling thread.
	 */
	public final void executeAsync() {
		final Response response = answer();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private Response answer() {
		JSONObject user = session != null ? session.getUser() : null;
		if (user == null) {
			return new Response(this, null, new FacebookException("Session is not open"));
		}
		try {
			if ("me".equals(graphPath)) {
				return new Response(this, GraphObject.Factory.create(new JSONObject(user.toString())), null);
			}
			if (graphPath != null && graphPath.startsWith("me/")) {
				JSONArray list = user.optJSONArray(graphPath.substring(3));
				JSONObject page = new JSONObject();
				page.put("data", list != null ? new JSONArray(list.toString()) : new JSONArray());
				return new Response(this, GraphObject.Factory.create(page), null);
			}
		} catch (JSONException e) {
			return new Response(this, null, new FacebookException(e.getMessage()));
		}
		return new Response(this, null, new FacebookException("Unknown path components: /" + graphPath));
	}
}
