// Stand-in for the Facebook SDK 3.x (com.facebook.widget.WebDialog), which is not served. The
// requests dialog can't show Facebook's page here; it shows the invitation message with Send and
// Cancel. Send (only with an open session) completes with a request id and the recipients, the
// signed-in user's friends; Cancel or closing completes with an error, as the real one does.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.List;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters != null ? parameters : new Bundle();
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, parameters, listener);
		}
	}

	private final Session session;
	private final OnCompleteListener listener;
	private boolean completed;

	WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.listener = listener;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(context);
		message.setText(parameters.getString("message", ""));
		layout.addView(message);
		Button send = new Button(context);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		layout.addView(send);
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cancel gives a plain FacebookException here, whereas the SDK gives
				// FacebookOperationCanceledException, so checks for that subclass never match with
				// this stub.
				complete(null, new FacebookException("User canceled the operation."));
			}
		});
	}

	private void send() {
		if (session == null || !session.isOpened()) {
			complete(null, new FacebookException("Session is not open"));
		} else {
			Response friends = Request.newMyFriendsRequest(session, null).executeAndWait();
			Bundle values = new Bundle();
			// The request id is the current time in milliseconds, not an id issued by Facebook,
			// and every friend the request returns is listed as a recipient, with no picking.
			values.putString("request", String.valueOf(System.currentTimeMillis()));
			GraphObject page = friends.getGraphObject();
			if (page != null) {
				List<GraphUser> users = page.getPropertyAsList("data", GraphUser.class);
				for (int i = 0; i < users.size(); i++) {
					values.putString("to[" + i + "]", users.get(i).getId());
				}
			}
			complete(values, null);
		}
		dismiss();
	}

	private void complete(Bundle values, FacebookException error) {
		if (completed) {
			return;
		}
		completed = true;
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}
}
