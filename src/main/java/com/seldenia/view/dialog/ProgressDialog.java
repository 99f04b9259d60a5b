/*
 * Shows the seldenia_load_info_progress layout in the app dialog theme and adds no behaviour of
 * its own.
 */
package com.seldenia.view.dialog;

import android.app.Dialog;
import android.content.Context;

import com.seldenia.R;

public final class ProgressDialog extends Dialog {
	public ProgressDialog(Context context) {
		super(context, R.style.SeldeNia_Theme_Dialog);
		setContentView(R.layout.seldenia_load_info_progress);
	}
}
