/*
 * Gives the SDK's screens a shared setup and a loading dialog with an optional timeout. On
 * creation it hides the soft keyboard, styles the action bar with an up arrow, elevation and the
 * themed header colour, and asks the SDK instance to connect. Resume and pause toggle the global
 * AppState.isUploading flag, and pause also refreshes the notification badge. showLoading and
 * showLoadingDialog store a new dialog in loadingDialog. That dialog is later closed by
 * dismissLoadingDialog, or by onFinish2 once a task tagged "over_time" has slept in onWork.
 */
package com.seldenia.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.ThemeConfig;
import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.TaskCallback;
import com.seldenia.voice.LoadingDialog;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener, TaskCallback {
    /**
     * Tag that onWork and onFinish2 compare against the first element of their arguments to
     * recognise the timeout task.
     */
    private static String overTimeTag = "over_time";
    private static int overTimeDelay;
    /**
     * Holds only the most recently created dialog, since each show call replaces it;
     * dismissLoadingDialog and onFinish2 act on that one alone.
     */
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setElevation(SeldeNiaUtils.dpToPx(this, 10));
            actionBar.setBackgroundDrawable(new ColorDrawable(ThemeConfig.getInstance(this).getHeaderColor()));
        }
        // connect runs on every activity creation, but only when an SeldeNiaSdk instance exists.
        if (SeldeNiaSdk.getInstance() != null) {
            SeldeNiaSdk.getInstance().connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag stays true only while one of these activities is in the foreground.
        AppState.isUploading = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.isUploading = false;
        NotificationHelper.refreshBadge();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super, so back always closes this activity.
        finish();
    }

    public final void showLoadingDialog(int overTimeStringId, boolean cancelOnTouchOutside) {
        onThemeSelected(getString(overTimeStringId));
        // The cancelable flag applies to the dialog just created by onThemeSelected.
        loadingDialog.setCancelable(cancelOnTouchOutside);
    }

    public final void showLoading(int stringId) {
        onThemeSelected(getString(stringId));
    }

    /**
     * Any exception, including a null pointer when SeldeNiaSdk has no instance, is caught and
     * printed, so the dialog is simply not shown; the SDK's app name serves as the fragment tag.
     */
    private void onThemeSelected(String overTimeString) {
        try {
            loadingDialog = LoadingDialog.newInstance(overTimeString);
            loadingDialog.show(getSupportFragmentManager(), SeldeNiaSdk.getInstance().getAppName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected final void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onWork(Object... params) {
        // params[0] must be a String tag. Only the timeout tag sleeps, for overTimeDelay
        // milliseconds.
        String tag = (String) params[0];
        if (tag.equals(overTimeTag)) {
            try {
                Thread.sleep(overTimeDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFinish2(Object[] result) {
        String tag = (String) result[0];
        // Reaching here with the dialog still visible means it outlived the timeout, so it is
        // closed and the user is told.
        if (tag.equals(overTimeTag) && loadingDialog.isVisible()) {
            loadingDialog.dismiss();
            SeldeNiaUtils.showCenteredToast(getApplicationContext(), getString(R.string.seldenia_overtime));
        }
    }
}
