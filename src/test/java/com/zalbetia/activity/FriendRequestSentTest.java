/*
 * Checks the list of friend requests Ann has sent and cancelling one of them. Bob and Carl are
 * created directly in the server store without connections, and Ann's id is put into both of their
 * incoming requests as if she had asked earlier. The list is opened through SettingActivity, one
 * request is cancelled with confirmation, and the server store is checked for the change. Finally
 * the remaining request is removed on the server alone, and a pull-to-refresh must drop it from
 * the list.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.imchat.AppHarness;
import com.imchat.R;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;

import stubserver.StubServer;

/** The requests I sent are listed; I cancel one. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestSentTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void listAndCancel() throws Exception {
        Activity home = AppHarness.loginToHome("912342001", "secret1", "Ann");
        String code = AppHarness.dialCode(home);
        final int me = AppState.myUserId;
        // createUser only adds accounts to the store; no peer connection is needed because Bob and
        // Carl never act in this test.
        final int bob = server.createUser(code + "912342002", CommonUtil.md5("pw"), "Bob Peer");
        final int carl = server.createUser(code + "912342003", CommonUtil.md5("pw"), "Carl Peer");
        // Changes to the shared store are made while holding its monitor, so they don't interleave
        // with other code that synchronizes on it.
        synchronized (server.store) { // requests I sent earlier
            server.store.user(bob).requestsIn.add(me);
            server.store.user(carl).requestsIn.add(me);
        }

        MoreFragment more = AppHarness.fragment(home, MoreFragment.class);
        more.getView().findViewById(R.id.btn_setting).performClick();
        AppHarness.next(SettingActivity.class, 5000).findViewById(R.id.v_request_sent).performClick();
        FriendRequestSentActivity screen = AppHarness.next(FriendRequestSentActivity.class, 5000);
        final ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_requests)).getRefreshableView();
        AppHarness.idleUntil("two requests listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Header and footer views of the pull-to-refresh list are not requests, so they
                // are left out of the count.
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2;
            }
        });
        assertEquals("Bob Peer", ((TextView) AppHarness.row(list, 0).findViewById(R.id.tv_name)).getText().toString());

        AppHarness.row(list, 0).findViewById(R.id.btn_cancel).performClick();
        // Cancelling asks for confirmation; only the positive button sends the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHarness.idleUntil("one left", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1;
            }
        });
        assertEquals("Carl Peer", ((TextView) AppHarness.row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        assertFalse(server.store.user(bob).requestsIn.contains(me));
        // Carl's request must be untouched, so only the chosen row was cancelled.
        assertTrue(server.store.user(carl).requestsIn.contains(me));

        // Carl answers the last request elsewhere: a refresh lists none
        synchronized (server.store) {
            server.store.user(carl).requestsIn.remove(me);
        }
        ((PullToRefreshListView) screen.findViewById(R.id.lv_requests)).setRefreshing();
        AppHarness.idleUntil("none left", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 0;
            }
        });
    }
}
