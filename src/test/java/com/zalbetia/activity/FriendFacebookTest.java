/*
 * Drives the Facebook friend-finder end to end against the shared server: Ann logs in, Bob and
 * Carl log in as peers and send their Facebook ids, then Ann connects Facebook from the More tab.
 * The Facebook session is opened with a profile whose friend list holds Bob, Carl and Zed, and the
 * flow moves through ConnectFbActivity, ShowFbInfoActivity and FriendFacebookActivity. Each stage
 * waits with AppHarness.idleUntil for the server store or the list adapter to reach the expected
 * state, because the app updates them asynchronously. The test ends by logging out of Facebook and
 * checking that the stored name and the More tab text are reset.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.Session;
import com.imchat.AppHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;

import stubserver.Json;
import stubserver.StubServer;

/** Connect Facebook, find the Facebook friends who use the app, add them all, log out of Facebook. */
@RunWith(RobolectricTestRunner.class)
public class FriendFacebookTest {
    /**
     * Set once before any test runs and read by the test and its idle conditions to inspect the
     * server's user store.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    /**
     * Builds one Facebook user as JSON with a fixed gender, the given installed flag and a nested
     * picture URL made from the id, so "fb-bob" gets a picture named fb-bob.jpg.
     */
    private static JSONObject fbUser(String id, String name, boolean installed) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("gender", "male").put("installed", installed)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "http://127.0.0.1/" + id + ".jpg")));
    }

    @Test
    public void connectFindAddAll() throws Exception {
        // The user id is read only after login, because login is what sets AppState.myUserId; the
        // final copy is what the anonymous conditions below compare against.
        final Activity home = AppHarness.loginToHome("912348001", "secret1", "Ann");
        final int me = AppState.myUserId;
        // Peer usernames get the same dial code the app puts in front of Ann's number, so all
        // three accounts live in the same number format.
        Peer bob = Peer.login(server, AppHarness.dialCode(home) + "912348002", CommonUtil.md5("pw"), "Bob Peer");
        Peer carl = Peer.login(server, AppHarness.dialCode(home) + "912348003", CommonUtil.md5("pw"), "Carl Peer");
        // Bob and Carl each send frame 0x7e carrying the same Facebook ids that Ann's friend list
        // uses below.
        bob.account.send(0x7e, Json.of("id", "fb-bob", "name", "Bob FB"));
        carl.account.send(0x7e, Json.of("id", "fb-carl", "name", "Carl FB"));

        MoreFragment more = AppHarness.fragment(home, MoreFragment.class);
        more.getView().findViewById(R.id.v_fb_friend).performClick();
        ConnectFbActivity connect = AppHarness.next(ConnectFbActivity.class, 5000);
        connect.findViewById(R.id.btn_connect).performClick();
        // Opens the session with Ann's profile and three friends; Zed has installed set to false,
        // which is why the friend list later expects 2 users out of 3.
        Session.openWithUser(fbUser("fb-ann", "Ann FB", true).put("friends", new JSONArray().put(fbUser("fb-bob", "Bob FB", true))
                .put(fbUser("fb-carl", "Carl FB", true)).put(fbUser("fb-zed", "Zed FB", false))));
        ShowFbInfoActivity shown = AppHarness.next(ShowFbInfoActivity.class, 10000);
        assertTrue(AppHarness.texts(shown).contains("Ann FB"));
        // The More tab picks up the Facebook name as soon as the info screen appears.
        assertEquals("Ann FB", ((TextView) more.getView().findViewById(R.id.tv_fb_text)).getText().toString());
        AppHarness.idleUntil("facebook id stored", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return server.store.user(me).fbId.equals("fb-ann");
            }
        });

        // Continue only after the id is stored, so the friend lookup runs against a server that
        // already knows Ann's Facebook id.
        shown.findViewById(R.id.btn_continue).performClick();
        FriendFacebookActivity friends = AppHarness.next(FriendFacebookActivity.class, 5000);
        final ListView list = (ListView) friends.findViewById(R.id.lv_friends);
        AppHarness.idleUntil("two app users found", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        // Selecting the menu item directly bypasses inflating the options menu.
        friends.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_all));
        AppHarness.idleUntil("both asked", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Both server-side inboxes must hold Ann's id, and the second row's action label
                // must have turned into the cancel string, showing the list reflects the sent
                // requests.
                return server.store.user(bob.userId).requestsIn.contains(me) && server.store.user(carl.userId).requestsIn.contains(me)
                        && ((TextView) AppHarness.row(list, 1).findViewById(R.id.tv_add)).getText().toString()
                                .equals(list.getContext().getString(R.string.cancel));
            }
        });

        friends.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
        // Logout asks for confirmation first; the positive button of the newest dialog accepts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHarness.next(ConnectFbActivity.class, 5000);
        // Reading with a default of "" means the check passes whether the name key was cleared or
        // removed.
        assertEquals("", friends.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE).getString("com.bchat.fb_name", ""));
        assertEquals(home.getString(R.string.use_fb_to_find), ((TextView) more.getView().findViewById(R.id.tv_fb_text)).getText().toString());
    }
}
