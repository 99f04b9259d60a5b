/*
 * Builds a call history through the UI and checks how the calls tab shows it and acts on it. Bob
 * rings and is rejected, and a number is dialled from the pad. Each call-out is stopped at the
 * top-up dialog, since the account has no balance. A new HomeActivity then lists one row per
 * party, newest first. The number's details call it back, Bob's details delete his history, and
 * the number's row icon calls out again.
 */
package com.seldenia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.seldenia.activity.CallOutSentActivity;
import com.seldenia.activity.CallOutTest;
import com.seldenia.activity.CallToActivity;
import com.seldenia.activity.FreeVoiceCallTest;
import com.seldenia.activity.IncomingCallTest;
import com.seldenia.activity.RecentDetailActivity;
import com.zalbetia.activity.HomeActivity;

import stubserver.StubServer;

/** The calls tab lists an incoming call and a call-out; details call back and delete. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    /**
     * Created when the class loads and used for Peer.login.
     */
    static final StubServer server = AppHarness.server();

    /**
     * Switches the pager to index 2 before looking up the recents list.
     */
    static ListView recents(Activity home) {
        ((ViewPager) home.findViewById(com.imchat.R.id.v_pager)).setCurrentItem(2);
        return (ListView) home.findViewById(com.imchat.R.id.lv_recent);
    }

    /**
     * Joins the text of every TextView under v, depth first, each followed by '|'. A view that is
     * neither a TextView nor a ViewGroup adds nothing.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Searches only laid-out children, so the index is a child position, which open also passes as
     * the click position. A text that matches no row fails the test.
     */
    static int row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return i;
        }
        throw new AssertionError(text + " not listed");
    }

    static RecentDetailActivity open(ListView list, String text) {
        int i = row(list, text);
        list.performItemClick(list.getChildAt(i), i, i);
        return AppHarness.next(RecentDetailActivity.class, 5000);
    }

    /**
     * Dismisses, with its negative button, the top-up dialog that a call-out without balance
     * brings up.
     */
    static void refuseTopUp() {
        CallOutTest.topUpDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void callsTabListsCallsAndDetailsCallBackAndDelete() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Peer bob = Peer.login(server, "84900051", "pw", "Bob");
        Activity home = FreeVoiceCallTest.loginWithFriend(bob);
        // With no calls yet, the empty-recents label is shown.
        assertEquals(View.VISIBLE, home.findViewById(com.imchat.R.id.tv_no_recents).getVisibility());
        recents(home);

        // an incoming call, rejected, and a call-out from the dial pad with no balance
        CallToActivity to = IncomingCallTest.ring(bob, 901, 1);
        to.findViewById(com.imchat.R.id.btn_reject).performClick();
        CallOutTest.dial(home, "0912345678");
        refuseTopUp();

        // back on the home screen: one entry per party
        final Activity again = AppHarness.start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        final ListView list = recents(again);
        AppHarness.idleUntil("two recents", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        // newest first, each with the real time of its call (not 01/01/1970)
        assertEquals(0, row(list, "0912345678"));
        assertTrue(texts(list), !texts(list).contains("1970"));

        // the number's details: one call-out, and calling back dials it again
        RecentDetailActivity number = open(list, "0912345678");
        assertEquals(1, ((LinearLayout) number.findViewById(com.imchat.R.id.v_history)).getChildCount());
        // A plain number's details have no message button.
        assertEquals(View.GONE, number.findViewById(com.imchat.R.id.btn_message).getVisibility());
        number.findViewById(com.imchat.R.id.btn_call).performClick();
        CallOutSentActivity back = AppHarness.next(CallOutSentActivity.class, 5000);
        assertTrue(AppHarness.texts(back).contains("0912345678"));
        refuseTopUp();

        // Bob's details: the rejected call, then its history deleted
        RecentDetailActivity bobs = open(list, "Bob");
        assertEquals(1, ((LinearLayout) bobs.findViewById(com.imchat.R.id.v_history)).getChildCount());
        bobs.findViewById(com.imchat.R.id.btn_delete_history).performClick();
        // Deleting asks for confirmation, and the detail screen finishes once it is confirmed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(com.imchat.R.id.btn_positive).performClick();
        assertTrue(bobs.isFinishing());

        // the call icon of the number's row calls the number out again
        list.getChildAt(row(list, "0912345678")).findViewById(com.imchat.R.id.v_call).performClick();
        CallOutSentActivity redial = AppHarness.next(CallOutSentActivity.class, 5000);
        assertTrue(AppHarness.texts(redial).contains("0912345678"));
        refuseTopUp();
        AppHarness.idleUntil("only the call-outs left", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Three identical entries, one per call-out: the dial pad, the call back and the
                // row icon. Bob's rejected call is gone because his history was deleted.
                return FreeVoiceCallTest.calls().equals("20:3:00:00;20:3:00:00;20:3:00:00;");
            }
        });
    }
}
