/*
 * Gives subclasses an empty onClick to override and a show and hide pair for one progress dialog,
 * which is shown under a fixed fragment tag.
 */
package com.zalbetia.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zalbetia.contacts.ProgressDialogFragment;

/**
 * Base of the app screens: an AppCompat activity that is its own click listener and holds at most
 * one progress dialog (the activity counterpart of contacts/LoadingFragment).
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
	private ProgressDialogFragment progressDialog;

	@Override
	public void onClick(View v) {

	}

	public void showProgress(String message) {
		// show commits a fragment transaction, which throws once the activity's state is saved;
		// the exception is printed and no dialog appears.
		try {
			// Each call replaces the reference, so hideProgress dismisses only the latest dialog.
			progressDialog = ProgressDialogFragment.newInstance(null, message);
			progressDialog.show(getSupportFragmentManager(), "IMService");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showProgressById(int messageId) {
		showProgress(getString(messageId));
	}

	public void hideProgress() {
		try {
			// Null before the first showProgress, so hiding before that does nothing.
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
