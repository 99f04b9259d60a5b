/*
 * Drives the change-password button on the own profile through both branches of the server check.
 * An account with a password gets ChangePassWordActivity, and once the stored password is blanked
 * the same button opens CreatePasswordActivity. Each save ends in a dialog that dialogText waits
 * for and dismisses. After each step the md5 hash in the server store and in the app's preferences
 * is compared. The same Store.User object is read throughout, so its fields show the server's
 * updates directly.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.R;
import com.zalbetia.util2.CommonUtil;

import stubserver.Store;
import stubserver.StubServer;

/**
 * From the own profile (InfoActivity) "change password": CHECK_CAN_CREATE_PASSWORD opens
 * ChangePassWordActivity (a wrong current password first), and CreatePasswordActivity for an
 * account that has no password.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    /**
     * Polls up to 15 s until the latest dialog is showing with exactly the expected text, then
     * presses OK so the next dialog can be told apart; returns the expected string as given.
     */
    private static String dialogText(final Activity owner, final String expected) {
        AppHarness.idleUntil("dialog " + expected, 15000, new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && expected.equals(((TextView) d.findViewById(R.id.tv_content)).getText().toString());
            }
        });
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_ok).performClick();
        return expected;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void changeThenCreatePassword() throws Exception {
        Activity home = AppHarness.loginToHome("5550006666", "first11", "Fay Change");
        // The store holds the typed number with a leading 1, so "5550006666" is looked up as
        // "15550006666".
        Store.User fay = server.store.byPhone("15550006666");
        home.findViewById(R.id.btn_edit_info).performClick();
        InfoActivity info = AppHarness.next(InfoActivity.class, 5000);

        info.findViewById(R.id.btn_change_pass).performClick();
        ChangePassWordActivity change = AppHarness.next(ChangePassWordActivity.class, 15000);
        type(change, R.id.et_current_pass, "wrong11");
        type(change, R.id.et_new_pass, "second22");
        type(change, R.id.et_renew_pass, "second22");
        change.findViewById(R.id.btn_save).performClick();
        dialogText(change, change.getString(R.string.current_pass_incorrect));
        // A wrong current password must leave the stored hash at md5 of the first password.
        assertEquals(CommonUtil.md5("first11"), fay.password);

        // Only the current-password field is retyped; the other two still hold "second22".
        type(change, R.id.et_current_pass, "first11");
        change.findViewById(R.id.btn_save).performClick();
        dialogText(change, change.getString(R.string.change_pass_success));
        assertEquals(CommonUtil.md5("second22"), fay.password);
        // The new hash must also be in the app's private preferences, not only on the server.
        assertEquals(CommonUtil.md5("second22"), change.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE)
                .getString("com.bchat.password", ""));

        // an account made by SMS only has no password: the same button offers to create one
        synchronized (server.store) {
            fay.password = "";
        }
        info.findViewById(R.id.btn_change_pass).performClick();
        CreatePasswordActivity create = AppHarness.next(CreatePasswordActivity.class, 15000);
        type(create, R.id.et_new_pass, "third333");
        type(create, R.id.et_renew_pass, "third333");
        create.findViewById(R.id.btn_save).performClick();
        dialogText(create, create.getString(R.string.change_pass_success));
        // Creating a password stores its md5 the same way changing one does.
        assertEquals(CommonUtil.md5("third333"), fay.password);
    }
}
