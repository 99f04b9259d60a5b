/*
 * Compares the call-out screen under More with the stub server's balance for the logged-in user. A
 * top-up of 20 ends in the topup_fail toast with the server balance still 0. A credit made
 * directly on the server shows only on a newly opened screen. An oversized amount is refused at
 * once with the same toast and leaves the balance at 50. awaitText polls the screen, since
 * balances arrive asynchronously.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.imchat.AppHarness;
import com.imchat.R;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.util.AppState;

import stubserver.StubServer;

/** Call-out balance shown from the server; a top-up that is not paid changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class CalloutSettingTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void balanceAndTopUp() throws Exception {
        Activity home = AppHarness.loginToHome("912390001", "secret1", "Ann");
        // The user id is captured right after login and used for every server balance call.
        final int me = AppState.myUserId;
        MoreFragment more = AppHarness.fragment(home, MoreFragment.class);

        more.getView().findViewById(R.id.btn_callout).performClick();
        final CalloutSettingActivity callout = AppHarness.next(CalloutSettingActivity.class, 5000);
        awaitText(callout, callout.getString(R.string.callout_balance, 0));

        // top-up: nothing can be paid here, so it is refused and the balance stays
        ((EditText) callout.findViewById(R.id.et_amount)).setText("20");
        callout.findViewById(R.id.btn_topup).performClick();
        AppHarness.idleUntil("top-up refused", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return callout.getString(R.string.topup_fail).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The refusal must leave the server balance untouched, not only the screen.
        assertEquals(0, server.getBalance(me));
        awaitText(callout, callout.getString(R.string.callout_balance, 0));

        // credit given outside the app: the screen shows it when opened again
        server.creditBalance(me, 50);
        // The first screen is closed and a new one opened so the balance is fetched again; the
        // open screen is not expected to update by itself.
        callout.finish();
        more.getView().findViewById(R.id.btn_callout).performClick();
        CalloutSettingActivity again = AppHarness.next(CalloutSettingActivity.class, 5000);
        awaitText(again, again.getString(R.string.callout_balance, 50));

        // an amount too large for the packet is refused on the screen instead of crashing it
        ShadowToast.reset();
        ((EditText) again.findViewById(R.id.et_amount)).setText("99999999999");
        again.findViewById(R.id.btn_topup).performClick();
        // Checked with no wait, so the refusal of 99999999999 happens on the click itself, before
        // anything reaches the server.
        assertEquals(again.getString(R.string.topup_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(50, server.getBalance(me));
    }

    /**
     * Waits up to 10 s until AppHarness.texts of the activity contains the given string, failing
     * with that string as the label.
     */
    private static void awaitText(final Activity a, final String text) {
        AppHarness.idleUntil(text, 10000, new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(a).contains(text);
            }
        });
    }
}
