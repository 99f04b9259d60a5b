package com.zalbetia.activity.more;

import android.widget.Toast;

import com.seldenia.SeldeNiaSdk;
import com.zalbetia.database.model.Contact;
import com.zalbetia.util.AppState;
import com.imchat.R;

public class ChooseOneContactChatActivity extends ChooseContactActivity {

	@Override
	public void onContactSelected (Contact contact) {
		// The user's own account is rejected; any other contact opens the chat with them.
		if (contact.getUserId() == AppState.myUserId) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.cannot_chat_yourself), Toast.LENGTH_LONG).show();
		} else {
			SeldeNiaSdk.getInstance().startChatActivity(this, "" + contact.getUserId(), contact.getDisplayName(), contact.getAvatarSmall());
			finish();
		}
	}

}
