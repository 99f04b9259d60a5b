/*
 * newInstance puts the text into the fragment arguments and onCreateView reads it back, removing
 * the title bar when the fragment is shown as a dialog.
 */
package com.seldenia.voice;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.seldenia.R;

/**
 * Loading dialog of the SDK screens (BaseActivity.showLoading): a spinner with the given text.
 * As a DialogFragment it survives a configuration change and is dismissed through the fragment
 * manager.
 */
public class LoadingDialog extends DialogFragment {
    private static final String KEY_TEXT = "text";

    public static LoadingDialog newInstance(String text) {
        LoadingDialog dialog = new LoadingDialog();
        // The text goes into arguments rather than a field because the framework keeps arguments
        // when it recreates the fragment, so the text survives.
        Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is embedded in a layout instead of shown as a
        // dialog.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.seldenia_dialog_loading, container, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_loading);
        // Without arguments, the layout's own text stays.
        if (getArguments() != null) {
            textView.setText(getArguments().getString(KEY_TEXT));
        }
        return view;
    }
}
