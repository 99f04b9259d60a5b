/*
 * Covers an account created earlier by SMS, with an empty password, logging in on a new phone. The
 * number is entered on EnterPhone, a code is issued, and an SMS from an unexpected sender
 * containing the same digits must be ignored. The SMS from 908 logs in by phone token, opens Home,
 * and puts CreatePasswordActivity on top. The test then sets a password there and waits for it to
 * reach the server record.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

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
 * Registration's other branch: an account made by SMS earlier (no password) on a new phone. Only the
 * server's SMS sender counts; the code logs in by phone token, opens Home and offers
 * CreatePasswordActivity on top.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyCodeTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void accountWithoutPassword() throws Exception {
        AppHarness.launch();
        AppHarness.next(IntroduceActivity.class, 5000).findViewById(R.id.btn_skip).performClick();
        EnterPhoneActivity enter = AppHarness.next(EnterPhoneActivity.class, 5000);
        final SharedPreferences prefs = enter.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
        AppHarness.idleUntil("country code", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getString("countryCode", null) != null;
            }
        });
        // The empty password given to createUser is what sends this number to the code branch
        // rather than Signin.
        String full = AppHarness.dialCode(enter) + "5550001212";
        Store.User kim = server.store.createUser(full, "", "Kim Sms");
        ((EditText) enter.findViewById(R.id.et_phone_number)).setText("5550001212");
        ((CheckBox) enter.findViewById(R.id.chk_agree)).setChecked(true);
        enter.findViewById(R.id.btn_continue).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        VerifyCodeActivity verify = AppHarness.next(VerifyCodeActivity.class, 15000);
        // The code the server issued for the full number.
        String code = server.getSmsCode(full);

        // an SMS with digits from anyone else is not the code
        AppHarness.deliverSms("5551234", "Call me at " + code);
        // One second of idling gives the app time to react before the test checks that the field
        // stayed empty and the code is unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", ((EditText) verify.findViewById(R.id.et_code)).getText().toString());
        assertEquals(code, server.getSmsCode(full));

        // The same code, now from sender 908, is accepted.
        AppHarness.deliverSms("908", "Code " + code);
        // Robolectric hands out the started activities last first: the one on top, then Home
        CreatePasswordActivity create = AppHarness.next(CreatePasswordActivity.class, 15000);
        Activity home = AppHarness.next(HomeActivity.class, 5000);
        assertTrue(prefs.getBoolean("com.bchat.login", false));
        // is_update_name stays false because the account already has a name.
        assertFalse(prefs.getBoolean("com.bchat.is_update_name", false));
        // The stored phone token is the one on the server record made above.
        assertEquals(kim.phoneToken, prefs.getString("com.bchat.phone_token", ""));
        assertTrue(AppHarness.texts(home).contains("Kim Sms"));

        ((EditText) create.findViewById(R.id.et_new_pass)).setText("kim12345");
        ((EditText) create.findViewById(R.id.et_renew_pass)).setText("kim12345");
        create.findViewById(R.id.btn_save).performClick();
        final Store.User k = kim;
        // Polls the server record until its password equals the MD5 of the new one, since the save
        // completes asynchronously.
        AppHarness.idleUntil("password made", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return CommonUtil.md5("kim12345").equals(k.password);
            }
        });
    }
}
