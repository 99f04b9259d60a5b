package com.zalbetia.activity.more;

import android.widget.Toast;

import com.zalbetia.database.model.Contact;
import com.zalbetia.util.AppState;
import com.imchat.R;

public class ChooseOneContactChatActivity extends ChooseContactActivity {

	@Override
	public void onContactSelected (Contact contact) {
		// Only the user's own account is rejected here. Picking any other contact does nothing in
		// this class.
		if (contact.getUserId() == AppState.notificationId) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.cannot_chat_yourself), Toast.LENGTH_LONG).show();
		}
	}

}
