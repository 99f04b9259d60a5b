/*
 * Checks the same-Wi-Fi friend finder opened from the More tab. With nobody else online the screen
 * shows its empty view; after Bob and Dan log in, Dan having turned off being found on Wi-Fi, only
 * Bob is listed. While the screen stays open, Carl logging in and then closing his socket must add
 * and remove his row without a refresh.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;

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
import com.zalbetia.util2.CommonUtil;

import stubserver.Json;
import stubserver.StubServer;

/** Users on my network (not those who hide from it), one joining and leaving while I look. */
@RunWith(RobolectricTestRunner.class)
public class FriendWifiTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    /**
     * Counts only real user rows, leaving out the header and footer views the pull-to-refresh list
     * adds.
     */
    private static int count(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void sameWifiJoinLeave() throws Exception {
        final Activity home = AppHarness.loginToHome("912347001", "secret1", "Ann");
        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.v_wifi_friend).performClick();
        final FriendWifiActivity alone = AppHarness.next(FriendWifiActivity.class, 5000);
        AppHarness.idleUntil("nobody here", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return alone.findViewById(R.id.tv_no_user).getVisibility() == View.VISIBLE;
            }
        });
        // Leaving the empty screen means the next open builds a fresh list after the new users
        // exist.
        alone.onBackPressed();

        Peer.login(server, AppHarness.dialCode(home) + "912347002", CommonUtil.md5("pw"), "Bob Peer");
        Peer hidden = Peer.login(server, AppHarness.dialCode(home) + "912347003", CommonUtil.md5("pw"), "Dan Hidden");
        // Dan sets privacyAllowFindWifi to 0, and waiting for the 0x5a reply ensures the server
        // has it before Ann looks.
        hidden.account.send(0x5a, Json.of("privacyAllowFindWifi", 0));
        hidden.await(hidden.account, 0x5a, 5000);

        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.v_wifi_friend).performClick();
        FriendWifiActivity wifi = AppHarness.next(FriendWifiActivity.class, 5000);
        final ListView list = ((PullToRefreshListView) wifi.findViewById(R.id.lv_users)).getRefreshableView();
        AppHarness.idleUntil("Bob listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one row proves Dan is hidden, since Bob and Dan are both logged in.
                return list.getAdapter() != null && count(list) == 1;
            }
        });
        assertEquals("Bob Peer", ((TextView) AppHarness.row(list, 0).findViewById(R.id.tv_name)).getText().toString());

        // Carl logs in while the screen is open; his row must appear as the second row, so the
        // list updates without a refresh.
        final Peer carl = Peer.login(server, AppHarness.dialCode(home) + "912347004", CommonUtil.md5("pw"), "Carl Peer");
        AppHarness.idleUntil("Carl joined", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return count(list) == 2;
            }
        });
        assertEquals("Carl Peer", ((TextView) AppHarness.row(list, 1).findViewById(R.id.tv_name)).getText().toString());
        // Closing Carl's connection is enough for the list to drop back to one row.
        carl.account.close();
        AppHarness.idleUntil("Carl left", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return count(list) == 1;
            }
        });
    }
}
