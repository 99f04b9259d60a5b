/*
 * Shows a progress dialog with a message and a progress bar, and the caller chooses whether it is
 * cancelable. The factory methods store the title and message in fields. onCreateView removes the
 * window title, inflates the layout and binds the text and the bar. onDismiss disables and hides
 * the bar before the base class finishes dismissing.
 */
package com.zalbetia.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.imchat.R;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * These fields are set only by the factory methods, which then return the instance for the
     * caller to show.
     */
    protected String title, message;
    protected ProgressBar progressBar;
    private TextView titleView, messageView;

    /**
     * The title may be null; the dialog is cancelable.
     */
    public static ProgressDialogFragment newInstance(String title, String message) {
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        progressDialog.title = title;
        progressDialog.message = message;
        progressDialog.setCancelable(true);
        return progressDialog;
    }

    /**
     * Same as the two-argument form, but passing false stops back presses and outside taps from
     * dismissing the dialog.
     */
    public static ProgressDialogFragment newInstance(String title, String message, boolean cancelable) {
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        progressDialog.title = title;
        progressDialog.message = message;
        progressDialog.setCancelable(cancelable);
        return progressDialog;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be requested before content is added to the dialog window, so
        // this comes before the layout is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = createView(inflater, container);
        // Must run after createView, because it uses the progressBar and messageView that
        // createView assigns.
        bindContent();

        return rootView;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // progressBar is null until createView has run, so failures here are logged instead of
        // thrown.
        try {
            progressBar.setEnabled(false);
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Log.e(ProgressDialogFragment.class.getSimpleName(), "dismiss", e);
        }
        super.onDismiss(dialog);
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        // one layout serves titled and untitled dialogs; it has no title view
        View view = inflater.inflate(R.layout.progress_dialog, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.pr_loading);
        messageView = (TextView) view.findViewById(R.id.tv_message);
        return view;
    }

    private void bindContent() {
        try {
            if (titleView != null) {
                titleView.setText(title);
            }
            if (messageView != null) {
                messageView.setText(message);
            }

            // The bar is enabled and shown each time the view is created, which undoes what
            // onDismiss did.
            progressBar.setEnabled(true);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(ProgressDialogFragment.class.getSimpleName(), "initEvent", e);
        }
    }
}
