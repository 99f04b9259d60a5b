/*
 * Walks a new user through phone registration against the StubServer. It takes two detours on
 * EnterPhone: the terms screen, and an already registered number that leads to Signin. Preferences
 * are checked at two points: after the SMS code is accepted, login is still false while the token
 * and user id are already stored; after Home opens, login is true and the server record holds the
 * name, sex and birthday. EnterPhoneActivity stays open underneath, so both numbers are typed into
 * the same screen.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.R;
import com.seldenia.SeldeNiaSdk;
import com.zalbetia.activity.more.SetAvatarActivity;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.util.AppState;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Register with a phone number: EnterPhone asks for a code (a registered number goes to
 * Signin instead), the code comes by SMS into VerifyCodeActivity (a wrong typed code first), then
 * SetName, SetBirthday (a date picked in the date picker), SetAvatar, Home, logged in by the phone
 * token. Terms open from EnterPhone.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    /**
     * Types the local number, ticks the agreement box, taps continue, then confirms the dialog
     * that follows.
     */
    private static void enterNumber(Activity enter, String phone) {
        ((EditText) enter.findViewById(R.id.et_phone_number)).setText(phone);
        ((CheckBox) enter.findViewById(R.id.chk_agree)).setChecked(true);
        enter.findViewById(R.id.btn_continue).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
    }

    @Test
    public void registerWithSmsCode() throws Exception {
        AppHarness.launch();
        AppHarness.next(IntroduceActivity.class, 5000).findViewById(R.id.btn_skip).performClick();
        final EnterPhoneActivity enter = AppHarness.next(EnterPhoneActivity.class, 5000);
        final SharedPreferences prefs = enter.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
        // The country code preference is filled in after EnterPhone opens, so the test waits for
        // it before building full numbers.
        AppHarness.idleUntil("country code", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getString("countryCode", null) != null;
            }
        });
        // With "+1" stored, cc becomes "1", and the server record for the new number is found
        // under "15550003333".
        String cc = prefs.getString("countryCode", "").replace("+", "");

        enter.findViewById(R.id.tv_agree).performClick();
        Activity terms = AppHarness.next(TermsAndConditionsActivity.class, 5000);
        assertTrue(AppHarness.texts(terms).contains("Terms and conditions"));
        terms.onBackPressed();

        // a number that has an account with a password goes to Signin
        server.createUser(cc + "5550004444", "x", "Dan Old");
        // The account was created with the password "x", so this number branches to Signin instead
        // of asking for a code.
        enterNumber(enter, "5550004444");
        SigninActivity signin = AppHarness.next(SigninActivity.class, 15000);
        // Signin shows the number as "(+" plus the code plus ")" plus the local number.
        assertEquals("(+" + cc + ")5550004444", ((TextView) signin.findViewById(R.id.et_phone_number)).getText().toString());
        signin.onBackPressed();
        // Backing out of Signin leaves EnterPhone running, ready for the second number.
        assertFalse(enter.isFinishing());

        // a new number: the code goes out by SMS
        enterNumber(enter, "05550003333");
        VerifyCodeActivity verify = AppHarness.next(VerifyCodeActivity.class, 15000);
        final String full = cc + "5550003333";
        String code = server.getSmsCode(full);
        assertTrue(code != null);

        AppHarness.enterWrongCode(verify, code);
        // A wrong typed code leaves the server's issued code unchanged.
        assertEquals(code, server.getSmsCode(full));

        // An SMS from sender 908 containing the code fills it in and moves on to SetName.
        AppHarness.deliverSms("908", "Your code: " + code);
        SetNameActivity setName = AppHarness.next(SetNameActivity.class, 15000);
        Store.User user = server.store.byPhone(full);
        assertEquals(server.getPhoneToken(user.id), prefs.getString("com.bchat.phone_token", ""));
        assertEquals(user.id, prefs.getInt("com.bchat.userid", 0));
        assertTrue(prefs.getBoolean("com.bchat.is_update_name", false));
        // At this point the token, id and is_update_name are stored, but login is not yet set; the
        // failure message prints every preference.
        assertFalse(prefs.getAll().toString(), prefs.getBoolean("com.bchat.login", false));

        ((EditText) setName.findViewById(R.id.et_name)).setText("Carol New");
        ((RadioButton) setName.findViewById(R.id.rdb_female)).setChecked(true);
        setName.findViewById(R.id.btn_next).performClick();
        SetBirthdayActivity setBirthday = AppHarness.next(SetBirthdayActivity.class, 15000);
        // DatePicker months count from 0, so month 4 is May: 1991, 4, 17 shows as 17/05/1991.
        AppHarness.pickDate(setBirthday, R.id.v_birthday, 1991, 4, 17);
        assertEquals("17/05/1991", ((TextView) setBirthday.findViewById(R.id.tv_birthday)).getText().toString());
        setBirthday.findViewById(R.id.btn_next).performClick();
        AppHarness.next(SetAvatarActivity.class, 15000).findViewById(R.id.btn_next).performClick();
        Activity home = AppHarness.next(HomeActivity.class, 5000);

        assertEquals("Carol New", user.fullname);
        // The female radio button is stored as sex 1.
        assertEquals(1, user.sex);
        // The birthday is stored as epoch milliseconds and formatted here in the default time
        // zone.
        assertEquals("17/05/1991", new SimpleDateFormat("dd/MM/yyyy").format(new Date(user.birthday)));
        assertTrue(prefs.getBoolean("com.bchat.login", false));
        // Home made the personal profile row (sounds, theme) that no screen before it made
        assertTrue(AppState.contactDao.getProfile(user.id) != null);
        // The home texts are checked only after both the slave connection and the SeldeNiaSdk
        // instance report ready.
        AppHarness.idleUntil("both sockets logged in", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionManager.slaveConnected && SeldeNiaSdk.getInstance().isReady();
            }
        });
        assertTrue(AppHarness.texts(home).toString(), AppHarness.texts(home).contains("Carol New"));
    }
}
