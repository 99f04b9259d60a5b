/*
 * Popup of contact actions titled with the given name; each of the three rows calls one method on
 * the listener and then dismisses. The contact-info row starts hidden, and chatType 3 only
 * relabels it as group info. Tapping outside the dialog cancels it.
 */
package com.seldenia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seldenia.R;

public final class ContactOptionsDialog extends Dialog {
	private View editView;
	private View deleteView;
	private View contactInfoView;

	/**
	 * Must be non-null: the click handlers call it without a null check.
	 */
	private ContactOptionsListener listener;

	public ContactOptionsDialog(Context context, String name, ContactOptionsListener callback, int chatType) {
		super(context, R.style.SeldeNia_Theme_Dialog);
		setContentView(R.layout.seldenia_dialog_conversation);
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		setCanceledOnTouchOutside(true);
		listener = callback;

		contactInfoView = findViewById(R.id.v_contact_info);
		deleteView = findViewById(R.id.v_delete);
		editView = findViewById(R.id.v_edit);

		// The listener below is still attached, so the row responds if it is made visible again.
		contactInfoView.setVisibility(View.GONE);

		TextView contactName = (TextView) findViewById(R.id.tv_contact_info);

		// chatType 3 swaps the label to seldenia_group_info; other values keep the layout's text.
		if(chatType == 3) {
			contactName.setText(R.string.seldenia_group_info);
		}
		((TextView) findViewById(R.id.tv_title)).setText(name);

		contactInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onContactInfo();
				dismiss();
			}
		});

		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDelete();
				dismiss();
			}
		});

		editView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onEdit();
				dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public interface ContactOptionsListener {
		void onEdit();
		void onDelete();
		void onContactInfo();
	}
}
