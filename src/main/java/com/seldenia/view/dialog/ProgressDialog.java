package com.seldenia.view.dialog;

import android.app.Dialog;
import android.content.Context;

import com.seldenia.AppResources;

/**
 * Shows only the loading layout. It has no buttons or listeners, so the caller must dismiss it.
 */
public final class ProgressDialog extends Dialog {
	public ProgressDialog(Context context) {
		super(context, AppResources.StyleRes.SeldeNia_Theme_Dialog);
		setContentView(AppResources.LayoutRes.seldenia_load_info_progress);
	}
}
