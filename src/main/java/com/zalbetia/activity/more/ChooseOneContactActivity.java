/*
 * A contact-picker variant: it refuses the user's own account with a toast, and for anyone else
 * returns the contact and its userId through the launching intent, then finishes.
 */
package com.zalbetia.activity.more;

import android.content.Intent;
import android.widget.Toast;

import com.zalbetia.database.model.Contact;
import com.zalbetia.util.AppState;
import com.imchat.R;

public class ChooseOneContactActivity extends ChooseContactActivity {

	@Override
	public void onContactSelected (Contact contact) {
		if (contact.getUserId() == AppState.myUserId) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.cannot_chat_yourself), Toast.LENGTH_LONG).show();
		} else {
			Intent i = getIntent();
			i.putExtra("userId", contact.getUserId());
			i.putExtra("contact", contact);
			setResult(RESULT_OK, i);
			finish();
		}
	}

}
