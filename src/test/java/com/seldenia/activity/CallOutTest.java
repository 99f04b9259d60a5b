/*
 * Drives an outgoing call to a phone number through the home screen's dial pad, against the stub
 * server. dial types each digit by clicking its key, checks the number field, presses call and
 * returns the CallOutSentActivity that starts. topUpDialog idles until an AlertDialog is showing.
 * The test first dials with a zero balance and accepts the top-up offer. It then credits 3 units
 * and follows a paid call through ringing and answer until the balance is spent and the second
 * top-up offer is declined.
 */
package com.seldenia.activity;

import static com.seldenia.activity.FreeVoiceCallTest.calls;
import static com.seldenia.activity.FreeVoiceCallTest.waitStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.seldenia.util.AppState;
import com.zalbetia.activity.CalloutSettingActivity;

import stubserver.StubServer;
import vn.obberex.voip.CallUtil;

/** Calling a phone number from the dial pad: no balance (top-up), then a call the balance runs out in. */
@RunWith(RobolectricTestRunner.class)
public class CallOutTest {
    /**
     * Built once when the class loads, so every use in the test talks to the same server.
     */
    static final StubServer server = AppHarness.server();

    public static CallOutSentActivity dial(Activity home, String number) {
        for (char d : number.toCharArray()) {
            // Each key is found by resource name, so every character of number must have a
            // matching keyboard_num_ id.
            int id = home.getResources().getIdentifier("keyboard_num_" + d, "id", home.getPackageName());
            home.findViewById(id).performClick();
        }
        // Checked before pressing call, so a key press that didn't register fails here rather than
        // as a wrong number at the server.
        assertEquals(number, ((EditText) home.findViewById(com.imchat.R.id.keyboard_et_phone)).getText().toString());
        home.findViewById(com.imchat.R.id.keyboard_call).performClick();
        return AppHarness.next(CallOutSentActivity.class, 5000);
    }

    public static AlertDialog topUpDialog() {
        AppHarness.idleUntil("top-up dialog", 10000, new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Until the prompt appears, the latest dialog may be null or of another kind;
                // instanceof rejects both.
                return d instanceof AlertDialog && d.isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void noBalanceOffersTopUpThenTheBalanceRunsOutMidCall() throws Exception {
        // Granted before any call is placed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // loginWithFriend builds the caller's login from Bob's user id, so Bob's number only has
        // to be unique among the peers.
        Activity home = FreeVoiceCallTest.loginWithFriend(Peer.login(server, "84900041", "pw", "Bob"));
        ((ViewPager) home.findViewById(com.imchat.R.id.v_pager)).setCurrentItem(2);

        // balance zero: the server refuses (402, -4) and the user is offered a top-up
        CallOutSentActivity call = dial(home, "0912345678");
        // The refused call must show this text before the top-up offer is looked for.
        waitStatus(call, "Your balance is zero");
        AlertDialog dialog = topUpDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer opens CalloutSettingActivity, and the refused call screen is then
        // already finishing.
        AppHarness.next(CalloutSettingActivity.class, 5000);
        assertTrue(call.isFinishing());

        // with 3 units the number rings, answers, and the call ends when the balance is spent
        server.creditBalance(AppState.myUserId, 3);
        // Dialled to a different number, so this call can't be confused with the refused one.
        final CallOutSentActivity paid = dial(home, "0912345679");
        waitStatus(paid, "Ringing…");
        // The remote address CallUtil holds is checked against the loopback address, not against
        // the dialled digits.
        assertEquals("127.0.0.1", CallUtil.remoteNumber);
        // The server answers using the mode the app chose in CallUtil.callSettings.
        server.answerCallout(CallUtil.callSettings.mode);
        // The status is matched as a regular expression, so this waits for a running mm:ss timer.
        waitStatus(paid, "\\d\\d:\\d\\d");
        AppHarness.idleUntil("balance spent", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return FreeVoiceCallTest.status(paid).equals("Your balance is zero");
            }
        });
        // The server's balance must end at exactly 0, none of the 3 units left over.
        assertEquals(0, server.getBalance(AppState.myUserId));
        topUpDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idleUntil("calls logged", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // calls() returns the rows in insertion order, so two type 20 rows are expected:
                // the refused call first with state 3, then the paid call with state 1, both with
                // content 00:00.
                return paid.isFinishing() && calls().equals("20:3:00:00;20:1:00:00;");
            }
        });
    }
}
