/*
 * Drives the search-by-phone flow from the More tab against the stub server, then sends a friend
 * request to the user it finds. The server from AppHarness backs both the app's login and a Peer
 * client on the same server. This lets the request be checked three ways: the peer's received
 * packet, the server store and the profile button's text. All three searches reuse the same field
 * in one AddFriendByPhoneActivity, so the steps depend on their order.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;

import stubserver.StubServer;

/** More tab, find a user by phone number ("not found" for an unknown one), send a request. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendByPhoneTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void findByPhoneAndAsk() throws Exception {
        Activity home = AppHarness.loginToHome("912340001", "secret1", "Ann");
        // The peer's account is built from this prefix so that typing "0912340002" later (leading
        // 0 dropped, prefix added) reaches the same account.
        String code = AppHarness.dialCode(home);
        final Peer bob = Peer.login(server, code + "912340002", CommonUtil.md5("pw"), "Bob Peer");

        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.v_phone_friend).performClick();
        final AddFriendByPhoneActivity find = AppHarness.next(AddFriendByPhoneActivity.class, 5000);

        ((EditText) find.findViewById(R.id.txt_username)).setText("0912349999");
        find.findViewById(R.id.btn_add_friend).performClick();
        AppHarness.idleUntil("not found", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // An unknown number gives a toast with the number as searched, e.g. "0912349999"
                // becomes code + "912349999", so the check is on that exact string.
                return String.valueOf(ShadowToast.getTextOfLatestToast()).contains(code + "912349999");
            }
        });

        // a number that starts with 84 is searched as typed when the country is not Vietnam
        ((EditText) find.findViewById(R.id.txt_username)).setText("842349999");
        find.findViewById(R.id.btn_add_friend).performClick();
        AppHarness.idleUntil("84 kept", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).contains(code + "842349999");
            }
        });

        ((EditText) find.findViewById(R.id.txt_username)).setText("0912340002");
        find.findViewById(R.id.btn_add_friend).performClick();
        // This number belongs to the peer, so instead of a toast the search opens his profile.
        final FriendInfoActivity info = AppHarness.next(FriendInfoActivity.class, 10000);
        AppHarness.idleUntil("profile shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(info).contains("Bob Peer");
            }
        });
        final Button add = (Button) info.findViewById(R.id.btn_add_friend);
        // Before any request the button reads add_friend; after the click it must change to
        // cancel_request, checked at the end.
        assertEquals(info.getString(R.string.add_friend), add.getText().toString());
        add.performClick();

        // Awaits a packet of this kind addressed to the peer's account, up to 10 s.
        Map<String, Object> counts = bob.awaitJson(bob.account, 0x63, 10000); // the counts at his login
        // The first such packet can be the one from his login, without requestFriendFromUserId; in
        // that case the next one is awaited.
        if (!counts.containsKey("requestFriendFromUserId")) counts = bob.awaitJson(bob.account, 0x63, 10000);
        assertEquals(AppState.myUserId, ((Number) counts.get("requestFriendFromUserId")).intValue());
        // The request must also be recorded on the server, in the peer's incoming requests.
        assertTrue(server.store.user(bob.userId).requestsIn.contains(AppState.myUserId));
        AppHarness.idleUntil("button shows the request", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return add.getText().toString().equals(info.getString(R.string.cancel_request));
            }
        });
    }
}
