/*
 * Resets a password through the SMS-code flow that starts at sign-in. The stub server gives back
 * the code it sent. A wrong code is tried first, then the right one opens ResetPasswordActivity,
 * which must have saved a reset flag and the phone number in preferences. Mismatched passwords are
 * refused with a toast and the stored hash is kept. Matching ones update the server, log in and
 * open HomeActivity with the login data saved. The test waits until both connections report ready.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.imchat.AppHarness;
import com.imchat.R;
import com.seldenia.SeldeNiaSdk;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.util2.CommonUtil;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Forgot password from SigninActivity: the code by SMS (a wrong one typed first) in
 * VerifyCodeActivity, ResetPasswordActivity (two passwords that differ first), then logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void resetPasswordBySms() throws Exception {
        // Creates the account with "oldpass1" and stops at the sign-in screen.
        SigninActivity signin = AppHarness.toSignin("5550005555", "oldpass1", "Eve Forgot");
        final Store.User eve = server.store.byPhone("15550005555");
        signin.findViewById(R.id.tv_forgot_pass).performClick();
        // Confirming the dialog is what asks the server to send the code.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();

        VerifyCodeActivity verify = AppHarness.next(VerifyCodeActivity.class, 15000);
        // The code is read from the stub server's record for this number.
        String code = server.getSmsCode("15550005555");
        AppHarness.enterWrongCode(verify, code);
        ((EditText) verify.findViewById(R.id.et_code)).setText(code);
        verify.findViewById(R.id.btn_verify).performClick();

        ResetPasswordActivity reset = AppHarness.next(ResetPasswordActivity.class, 15000);
        SharedPreferences prefs = reset.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
        // Preferences must mark a reset and keep the full number "15550005555" before the new
        // password is sent.
        assertTrue(prefs.getBoolean("com.bchat.is_reset_password", false));
        assertEquals("15550005555", prefs.getString("com.bchat.phone_number_extra", ""));
        EditText newPass = (EditText) reset.findViewById(R.id.et_new_pass);
        EditText renewPass = (EditText) reset.findViewById(R.id.et_renew_pass);
        newPass.setText("newpass1");
        renewPass.setText("newpass2");
        reset.findViewById(R.id.btn_update).performClick();
        // The mismatch toast is checked without waiting, so the refusal is made on the screen.
        assertEquals(reset.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        // The server hash is still md5 of "oldpass1" after the refused attempt.
        assertEquals(CommonUtil.md5("oldpass1"), eve.password);

        renewPass.setText("newpass1");
        reset.findViewById(R.id.btn_update).performClick();
        // Waits up to 15 s for HomeActivity, which opens only after the reset and login succeed.
        Activity home = AppHarness.next(HomeActivity.class, 15000);
        assertEquals(CommonUtil.md5("newpass1"), eve.password);
        assertTrue(prefs.getBoolean("com.bchat.login", false));
        // The saved user id must be this account's store id; the default 0 would fail.
        assertEquals(eve.id, prefs.getInt("com.bchat.userid", 0));
        assertEquals(CommonUtil.md5("newpass1"), prefs.getString("com.bchat.password", ""));
        AppHarness.idleUntil("both sockets logged in", 20000, new Callable<Boolean>() {
            public Boolean call() {
                // Both connections must be up: the ConnectionManager flag and the SeldeNiaSdk
                // instance.
                return ConnectionManager.slaveConnected && SeldeNiaSdk.getInstance().isReady();
            }
        });
        // The home screen shows the account's full name once it is loaded.
        assertTrue(AppHarness.texts(home).contains("Eve Forgot"));
    }
}
