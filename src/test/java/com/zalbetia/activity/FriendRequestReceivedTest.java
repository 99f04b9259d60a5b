/*
 * Checks friend requests Ann receives: two peers ask her, the More tab badge counts them, and the
 * request list lets her accept one and refuse the other. Bob's request is sent and acknowledged
 * before Carl's, which is why Bob is expected in the first row. Opening the list through
 * SettingActivity clears the badge, and each button press is checked through Bob's incoming frame,
 * the shrinking list, and finally the server's friend and request sets and the local contact
 * database.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.imchat.AppHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;

import stubserver.Json;
import stubserver.StubServer;

/** Two users ask me; the badge counts them; I accept one and refuse the other. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestReceivedTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void acceptAndRefuse() throws Exception {
        Activity home = AppHarness.loginToHome("912341001", "secret1", "Ann");
        String code = AppHarness.dialCode(home);
        final int me = AppState.myUserId;
        Peer bob = Peer.login(server, code + "912341002", CommonUtil.md5("pw"), "Bob Peer");
        Peer carl = Peer.login(server, code + "912341003", CommonUtil.md5("pw"), "Carl Peer");
        // Frame 0x3d addresses Ann by id and name with empty content.
        bob.account.send(0x3d, Json.of("to", me, "toUsername", "Ann", "content", ""));
        // Bob waits for the server's reply before Carl sends, so Bob's request is first and lands
        // in row 0.
        bob.await(bob.account, 0x3d, 5000);
        carl.account.send(0x3d, Json.of("to", me, "toUsername", "Ann", "content", ""));

        MoreFragment more = AppHarness.fragment(home, MoreFragment.class);
        final TextView badge = (TextView) more.getView().findViewById(R.id.tv_notify);
        AppHarness.idleUntil("badge 2", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The badge must be visible and read exactly "2", one per pending request.
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2");
            }
        });

        more.getView().findViewById(R.id.btn_setting).performClick();
        AppHarness.next(SettingActivity.class, 5000).findViewById(R.id.v_request_received).performClick();
        final FriendRequestReceivedActivity screen = AppHarness.next(FriendRequestReceivedActivity.class, 5000);
        final ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_requests)).getRefreshableView();
        AppHarness.idleUntil("two requests listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The pull-to-refresh list adds header and footer views, so both are subtracted
                // from the adapter count.
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2;
            }
        });
        assertEquals(View.GONE, badge.getVisibility()); // opening the list resets the count
        assertEquals("Bob Peer", ((TextView) AppHarness.row(list, 0).findViewById(R.id.tv_name)).getText().toString());

        AppHarness.row(list, 0).findViewById(R.id.btn_accept).performClick();
        // Accepting notifies Bob with a 0x80 frame whose type field is 4.
        Map<String, Object> accepted = bob.awaitJson(bob.account, 0x80, 10000);
        assertEquals(4, ((Number) accepted.get("type")).intValue());
        AppHarness.idleUntil("one left", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1;
            }
        });
        // After Bob's row goes, Carl's request moves up to row 0.
        assertEquals("Carl Peer", ((TextView) AppHarness.row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        AppHarness.row(list, 0).findViewById(R.id.btn_refuse).performClick();
        AppHarness.idleUntil("list empty", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The empty-state view appears only once the last request has been answered.
                return screen.findViewById(R.id.tv_no_reuqest).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(server.store.user(me).friends.contains(bob.userId));
        assertFalse(server.store.user(me).friends.contains(carl.userId));
        // Both answers, accept and refuse, remove the request from Ann's inbox.
        assertTrue(server.store.user(me).requestsIn.isEmpty());
        // Accepting also writes Bob into the local contact database with role 2 and his full
        // dial-code username.
        assertEquals(2, AppState.dbHelper.getContact(bob.userId).getRole());
        assertEquals(code + "912341002", AppState.dbHelper.getContact(bob.userId).getUsername());
    }
}
