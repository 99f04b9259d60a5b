/*
 * Drives the real app under Robolectric for the tests. server() lazily makes one shared
 * StubServer, launch and next start activities as the system would from the intents the app fires,
 * and idleUntil moves the main looper until a condition holds. The flow helpers build on these in
 * order: toSignin through continueToSignin, then loginToHome after it. The activity controllers
 * kept in a shared list let destroyFinished tear down screens the app finished. The remaining
 * helpers read views, pick dates and inject SMS broadcasts.
 */
package com.imchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

import com.seldenia.SeldeNiaSdk;
import com.zalbetia.activity.EnterPhoneActivity;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.IntroduceActivity;
import com.zalbetia.activity.SigninActivity;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.util2.CommonUtil;

import stubserver.StubServer;

/**
 * Test helper: one stand-in server per JVM (surefire forks a JVM per test class), the app's
 * server setting pointed at it, and the screen steps a user takes.
 */
public final class AppHarness {
    /**
     * Created on first use by server() and kept for the rest of the JVM; the synchronized accessor
     * keeps it to one instance.
     */
    private static StubServer server;

    private AppHarness() {
    }

    /** The stand-in server on free ports of 127.0.0.1, with the app's setting pointed at it. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                // Any start failure becomes an unchecked exception, so callers need no throws
                // clause.
                server = new StubServer(0, 0, 0).start().pointAppHere();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    /** Runs the main looper (its clock moving with real time) until the condition holds, for at most ms milliseconds. */
    public static void idleUntil(String what, long ms, Callable<Boolean> condition) {
        // The deadline is wall-clock time and is checked after each idle, so a condition that is
        // already true returns before any timeout. Example: ms 5000 allows about 5000 / 20 = 250
        // polls, a few fewer since each idle also takes time.
        long end = System.currentTimeMillis() + ms;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                // Fails the test with the waited-for name once the deadline passes.
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(20);
                // the looper's clock keeps pace, so the app's delayed posts (Splash's 1 s) come due
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            }
        } catch (AssertionError e) {
            // The timeout failure passes through as itself; any other exception from the condition
            // is wrapped as unchecked.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts an activity as the system does for an intent: created, started, resumed, visible. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Every controller is kept so that destroyFinished can drive its later lifecycle steps.
        started.add(controller);
        return controller.setup().get();
    }

    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /** As the system does: the activities that finished are paused, stopped and destroyed. */
    public static void destroyFinished() {
        // Iterates a copy because finished controllers are removed from the list inside the loop.
        for (ActivityController<?> c : new ArrayList<ActivityController<?>>(started)) {
            if (c.get().isFinishing()) {
                started.remove(c);
                // Controllers of activities still running are left alone and stay in the list.
                c.pause().stop().destroy();
            }
        }
    }

    /** The launcher activity, from the manifest's MAIN/LAUNCHER entry. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the launcher intent through the package manager, so the test follows whichever
        // activity the manifest declares rather than a fixed class.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo.name;
        return start(Class.forName(name).asSubclass(Activity.class), main);
    }

    /** Waits for the next activity the app starts (from any activity) and starts it. */
    public static <T extends Activity> T next(final Class<T> type, long ms) {
        final Intent[] found = new Intent[1];
        idleUntil("start of " + type.getSimpleName(), ms, new Callable<Boolean>() {
            public Boolean call() {
                Intent i;
                // Drains the queue of started intents on each poll; intents for other activities
                // are consumed and dropped, so only the first one matching the class name is kept
                // in found.
                while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        // Screens the app finished while moving on, such as Splash, are torn down before the new
        // one starts.
        destroyFinished();
        return start(type, found[0]);
    }

    /**
     * Creates the user on the stand-in server (the password as the app sends it: md5 hex) and goes
     * through the app's own screens from the launcher: Splash, Intro, EnterPhone (the number is
     * typed after the country code the screen detected; the server answers "registered") to the
     * SigninActivity it opens. The user's full number is the detected dial code + phone.
     */
    public static SigninActivity toSignin(String phone, String password, String name) throws Exception {
        final StubServer srv = server();
        launch();
        // Skip on the intro leads to EnterPhone.
        next(IntroduceActivity.class, 5000).findViewById(com.imchat.R.id.btn_skip).performClick();
        EnterPhoneActivity enter = next(EnterPhoneActivity.class, 5000);
        final android.content.SharedPreferences prefs = enter.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
        // EnterPhone stores the country code in the preferences once it detects it, so the wait is
        // on that key.
        idleUntil("country code", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getString("countryCode", null) != null;
            }
        });
        // Keeps only the digits of the stored code: a stored "+1" with phone "5550001111" gives
        // "15550001111".
        String full = prefs.getString("countryCode", "").replaceAll("[^0-9]", "") + phone;
        // The user is made before continueToSignin, because the server's answer there depends on
        // the number being registered.
        srv.createUser(full, CommonUtil.md5(password), name);
        return continueToSignin(enter, phone);
    }

    /** On EnterPhone: the number typed, the terms agreed, Continue and its confirm dialog: the SigninActivity a registered number opens. */
    public static SigninActivity continueToSignin(EnterPhoneActivity enter, String phone) {
        ((EditText) enter.findViewById(com.imchat.R.id.et_phone_number)).setText(phone);
        ((android.widget.CheckBox) enter.findViewById(com.imchat.R.id.chk_agree)).setChecked(true);
        enter.findViewById(com.imchat.R.id.btn_continue).performClick();
        // The confirm dialog is the latest one shown after Continue; its positive button goes on.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(com.imchat.R.id.btn_positive).performClick();
        return next(SigninActivity.class, 15000);
    }

    /** On VerifyCode: a code other than the sent one typed and Verify tapped; waits for the wrong-code error. */
    public static void enterWrongCode(final Activity verify, String sent) {
        ((EditText) verify.findViewById(com.imchat.R.id.et_code)).setText(sent.equals("1111") ? "2222" : "1111");
        // Verify is tapped with a code that always differs from sent: "2222" when sent is "1111",
        // otherwise "1111".
        verify.findViewById(com.imchat.R.id.btn_verify).performClick();
        final TextView error = (TextView) verify.findViewById(com.imchat.R.id.tv_error);
        idleUntil("wrong code shown", 15000, new Callable<Boolean>() {
            public Boolean call() {
                // Both visibility and the exact wrong-code string are required, so an empty or
                // different error does not end the wait.
                return error.isShown() && error.getText().toString().equals(verify.getString(com.imchat.R.string.code_wrong));
            }
        });
    }

    /**
     * toSignin, then the password typed and Log in: returns the HomeActivity the app opens, once
     * both sockets are logged in (the account LOGIN and the chat login answered, SDK ready).
     */
    public static Activity loginToHome(String phone, String password, String name) throws Exception {
        SigninActivity signin = toSignin(phone, password, name);
        ((EditText) signin.findViewById(com.imchat.R.id.et_password)).setText(password);
        signin.findViewById(com.imchat.R.id.btn_login).performClick();
        HomeActivity home = next(HomeActivity.class, 15000);
        // Reaching Home is not enough: the wait also covers the account socket flag and the SDK's
        // login and ready state, checked in that order so that a null SDK instance short-circuits.
        idleUntil("both sockets logged in", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionManager.slaveConnected && SeldeNiaSdk.getInstance() != null
                        && SeldeNiaSdk.getInstance().isLoggedIn() && SeldeNiaSdk.getInstance().isReady();
            }
        });
        return home;
    }

    /**
     * Taps the field that opens the app's date picker (materialdatetimepicker's DatePickerDialog),
     * picks the day as a tap on it in the month view does, and presses the dialog's OK button.
     */
    public static void pickDate(Activity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        // Runs the posted work so the dialog fragment is added before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog picker = (com.wdullaer.materialdatetimepicker.date.DatePickerDialog)
                activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Calls the picker's day-selected handler directly instead of tapping a cell; year, month
        // and day are passed through unchanged.
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.imchat.R.id.mdtp_ok).performClick();
        // Runs what the OK press posted before the caller reads the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The signed-in user's dial code, digits only (the country EnterPhone detected). */
    public static String dialCode(Context app) {
        // Same digits-only reading of the stored code as toSignin, so both give the same prefix.
        return app.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE).getString("countryCode", "")
                .replaceAll("[^0-9]", "");
    }

    /** The fragment of that type an activity shows (e.g. a HomeActivity tab), once its view exists. */
    public static <T extends android.support.v4.app.Fragment> T fragment(final Activity activity, final Class<T> type) {
        final Object[] found = new Object[1];
        idleUntil(type.getSimpleName(), 5000, new Callable<Boolean>() {
            public Boolean call() {
                for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) activity)
                        .getSupportFragmentManager().getFragments())
                    if (type.isInstance(f) && f.getView() != null) found[0] = f;
                // With several matches the last one that has a view wins; fragments whose view is
                // not yet made don't count, so the wait lasts until onCreateView has run.
                return found[0] != null;
            }
        });
        return type.cast(found[0]);
    }

    /**
     * Delivers an SMS as the system does (SMS_RECEIVED with a GSM pdu) to the app's receivers; the
     * sender is a phone number (digits), the body plain ASCII text.
     */
    public static void deliverSms(String from, String body) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The sender's length is its digit count, written as one byte like the body length, so
        // both must stay under 256.
        pdu.write(from.length());
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            // Two digits go in each byte, the first in the low half: "5551" gives 0x55, 0x15. An
            // odd count pads the last high half with 0xF, so "123" gives 0x21, 0xF3.
            int lo = from.charAt(i) - '0', hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write((hi << 4) | lo);
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // GSM 7-bit
        pdu.write(new byte[] {0x62, 0x21, 0x51, 0x00, 0x00, 0x00, 0x00}, 0, 7);
        // The body length counts characters, not the bytes that follow.
        pdu.write(body.length());
        int acc = 0, bits = 0;
        for (int i = 0; i < body.length(); i++) {
            // Packs 7-bit characters back to back, least significant bits first: "hi" (0x68, 0x69)
            // builds acc 0x34E8, writes 0xE8, and leaves 6 bits that are later written as 0x34.
            acc |= (body.charAt(i) & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Flushes the bits still held after the last character.
        if (bits > 0) pdu.write(acc & 0xFF);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus extra is an array holding one message; format names the 3GPP encoding built
        // above.
        sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
    }

    /** A fresh view of the list's row for data item i (header rows not counted), as the list would show it. */
    public static View row(android.widget.ListView list, int i) {
        // A null convertView makes the adapter inflate a new row; adding the header count shifts
        // data index i to the list's position.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    /** The texts of the visible text views of an activity's window, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is invisible or gone hides its whole subtree, so the walk stops there.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Depth-first in child order, parents before children.
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
