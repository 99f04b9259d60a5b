/*
 * Shows and hides a single loading dialog for subclasses and gives them an empty click handler to
 * override.
 */
package com.seldenia.voice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.seldenia.SeldeNiaSdk;

public class BaseFragment extends Fragment implements View.OnClickListener {

	private LoadingDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {}

	public void showDialog(String progressType) {
		try {
			dialog = LoadingDialog.newInstance(progressType);
			// The dialog is tagged with the SDK's app name. Any exception from creating, showing
			// or dismissing it is printed and swallowed.
			dialog.show(getFragmentManager(), SeldeNiaSdk.getInstance().getAppName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dismissDialog() {
		try {
			if(dialog != null)
				dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
