/*
 * Checks a friend's profile screen against the stub server. A second account logs in as a peer,
 * sets its own status text and sex over its account socket, and is befriended on the server.
 * Opening him from the contact list must show his name, status, online state and the female label.
 * A fresh user-info reply must update the profile, and the message button must start ChatActivity.
 * Unfriending through a confirm dialog must notify the peer, change the button label and update
 * the server friend set. Last, after finish and destroy, the activity's private refresh timer must
 * be cancelled.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.zalbetia.cache.ChatGroupSync;
import com.zalbetia.contacts.ContactsFragment;
import com.zalbetia.database.model.Contact;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;

import stubserver.Json;
import stubserver.StubServer;

/** A friend's profile from the contact list (name, status text, online, gender), chat from it, unfriend. */
@RunWith(RobolectricTestRunner.class)
public class FriendInfoTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void profileChatUnfriend() throws Exception {
        Activity home = AppHarness.loginToHome("912344001", "secret1", "Ann");
        final int me = AppState.myUserId;
        Peer bob = Peer.login(server, AppHarness.dialCode(home) + "912344002", CommonUtil.md5("pw"), "Bob Peer");
        bob.account.send(0x5b, Json.of("statusMessage", "Out fishing", "sex", 1));
        // Waits for the server's reply on the same code, so the status and sex are stored before
        // the app asks for them.
        bob.await(bob.account, 0x5b, 5000);
        server.makeFriends(me, bob.userId);

        final ListView list = (ListView) AppHarness.fragment(home, ContactsFragment.class).getView().findViewById(R.id.lv_contacts);
        AppHarness.idleUntil("Bob listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == 1;
            }
        });
        list.performItemClick(AppHarness.row(list, 0), list.getHeaderViewsCount(), 0);
        final FriendInfoActivity info = AppHarness.next(FriendInfoActivity.class, 5000);
        AppHarness.idleUntil("profile shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                List<String> t = AppHarness.texts(info);
                // All four texts must be on screen at once, with the online and sex labels taken
                // from the app's own string resources.
                return t.contains("Bob Peer") && t.contains("Out fishing") && t.contains(info.getString(R.string.online))
                        && t.contains(info.getString(R.string.female));
            }
        });

        // a new reply about the cached Bob shows; a reply about someone else leaves this profile alone
        synchronized (server.store) {
            // Only the server's copy changes here; the profile learns the new text only through
            // the request below.
            server.store.user(bob.userId).statusMessage = "Gone sailing";
        }
        // Asks the server again for bob's info; the open profile must redraw with the new status.
        ChatGroupSync.requestUserInfo(bob.userId, 10);
        AppHarness.idleUntil("new status shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(info).contains("Gone sailing");
            }
        });
        // The id is bob's plus 1000, so this reply is about a different user. Idling lets any
        // receiver handle it before the steps that use the profile.
        Contact other = new Contact(bob.userId + 1000);
        other.setRole(2);
        BroadcastSender.sendUserInfo(other, 10);
        shadowOf(Looper.getMainLooper()).idle();

        info.findViewById(R.id.btn_message).performClick();
        // Returns the intent started by the message button; the assertion message is the class
        // name, so a failure shows what was started.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(chat.getComponent().getClassName(), chat.getComponent().getClassName().endsWith("ChatActivity"));

        final Button button = (Button) info.findViewById(R.id.btn_add_friend);
        // While they are friends the button reads del_user; after unfriending it must switch to
        // add_friend.
        assertEquals(info.getString(R.string.del_user), button.getText().toString());
        button.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // The peer must receive a message on this code from its own account socket, with
        // targetUserId equal to the logged-in user.
        Map<String, Object> gone = bob.awaitJson(bob.account, 0x53, 10000);
        assertEquals(me, ((Number) gone.get("targetUserId")).intValue());
        AppHarness.idleUntil("no longer a friend", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return button.getText().toString().equals(info.getString(R.string.add_friend));
            }
        });
        assertFalse(server.store.user(me).friends.contains(bob.userId));

        // finished without a back press and destroyed: the status refresh timer is cancelled too
        Field timerField = FriendInfoActivity.class.getDeclaredField("refreshTimer");
        // The field is private, so it is read by reflection, and the Timer reference is kept
        // before the activity is destroyed.
        timerField.setAccessible(true);
        Timer timer = (Timer) timerField.get(info);
        info.finish();
        AppHarness.destroyFinished();
        try {
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
            // so reaching fail means it is still live. The 60-second delay keeps the empty task
            // from running during the test.
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            fail("refresh timer still running after destroy");
        } catch (IllegalStateException cancelled) {
        }
    }
}
