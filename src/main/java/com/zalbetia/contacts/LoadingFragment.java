/*
 * Base fragment that lets subclasses show and hide a single progress dialog, and ignores clicks by
 * default.
 */
package com.zalbetia.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public class LoadingFragment extends Fragment implements View.OnClickListener {
	private ProgressDialogFragment loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	public void showLoading(String message) {
		try {
			// Each call replaces the stored dialog, so hideLoading dismisses only the newest one;
			// failures are just printed.
			loadingDialog = ProgressDialogFragment.newInstance(null, message);
			loadingDialog.show(getFragmentManager(), "IMService");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void hideLoading() {
		try {
			if (loadingDialog != null)
				loadingDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
