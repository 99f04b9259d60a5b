/*
 * Checks friend suggestions from the contact list. With no friends there is nothing to suggest, so
 * the suggestion screen closes itself with a toast. Then the server makes Bob Carl's friend and
 * Ann's friend, which makes Carl, a friend of a friend, the one suggestion; the contacts badge
 * shows 1. On the reopened screen the same add button first sends Ann's request to Carl and then
 * takes it back, and the row label and Carl's server inbox are checked after each press.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.imchat.AppHarness;
import com.imchat.R;
import com.zalbetia.contacts.ContactsFragment;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;

import stubserver.StubServer;

/** No suggestions at first; then a friend's friend is suggested, counted on the badge, asked and the request taken back. */
@RunWith(RobolectricTestRunner.class)
public class FriendSuggestTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void suggestAddCancel() throws Exception {
        Activity home = AppHarness.loginToHome("912343001", "secret1", "Ann");
        String code = AppHarness.dialCode(home);
        final int me = AppState.myUserId;
        final View contacts = AppHarness.fragment(home, ContactsFragment.class).getView();

        // The suggestion button is reached through a static field of ContactsFragment rather than
        // through the view tree.
        ContactsFragment.suggestionButton.performClick();
        final FriendSuggestActivity empty = AppHarness.next(FriendSuggestActivity.class, 5000);
        AppHarness.idleUntil("no suggestion", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // With nothing to suggest the activity finishes itself, so finishing is the signal
                // to check the toast.
                return empty.isFinishing();
            }
        });
        assertEquals(empty.getString(R.string.no_friend_suggest), ShadowToast.getTextOfLatestToast());

        int bob = server.createUser(code + "912343002", CommonUtil.md5("pw"), "Bob Peer");
        final int carl = server.createUser(code + "912343003", CommonUtil.md5("pw"), "Carl Peer");
        // Order of friendships: Bob–Carl first, then Ann–Bob; Carl becomes a friend of a friend
        // and Bob, already Ann's friend, is not suggested.
        server.makeFriends(bob, carl);
        server.makeFriends(me, bob);
        final TextView badge = (TextView) contacts.findViewById(R.id.tv_number);
        AppHarness.idleUntil("badge 1", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // One suggestion makes the badge visible with the text "1".
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1");
            }
        });

        ContactsFragment.suggestionButton.performClick();
        FriendSuggestActivity screen = AppHarness.next(FriendSuggestActivity.class, 5000);
        final ListView list = (ListView) screen.findViewById(R.id.lv_friends);
        AppHarness.idleUntil("Carl suggested", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Carl Peer", ((TextView) AppHarness.row(list, 0).findViewById(R.id.tv_name)).getText().toString());

        // The first press sends a request and turns the row label into the cancel string.
        AppHarness.row(list, 0).findViewById(R.id.btn_add).performClick();
        AppHarness.idleUntil("request sent", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) AppHarness.row(list, 0).findViewById(R.id.tv_add)).getText().toString()
                        .equals(list.getContext().getString(R.string.cancel));
            }
        });
        assertTrue(server.store.user(carl).requestsIn.contains(me));

        // Pressing the same button again withdraws the request, which must clear Carl's inbox and
        // restore the add label.
        AppHarness.row(list, 0).findViewById(R.id.btn_add).performClick();
        AppHarness.idleUntil("request taken back", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !server.store.user(carl).requestsIn.contains(me) && ((TextView) AppHarness.row(list, 0)
                        .findViewById(R.id.tv_add)).getText().toString().equals(list.getContext().getString(R.string.add));
            }
        });
    }
}
