/*
 * Exercises the chats tab with two messages from Bob to Ann, following the unread count from the
 * row to the host's home tab and launcher badge. Rows are built fresh through the adapter's
 * getView rather than read from laid-out children. Opening the chat must clear the row, the host
 * total and the tab badge. A long-press delete must then empty the list, the local packet store
 * and the server's cloud copy.
 */
package com.seldenia.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.seldenia.R;
import com.seldenia.util.AppState;

import stubserver.Conn;
import stubserver.StubServer;

/**
 * The chats tab: a friend's messages show as one row with the last text and the unread
 * count, the total goes to the home tab and the launcher badge (also when Home pauses); reading
 * the chat clears both; deleting the conversation removes the row here and the cloud copy on the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    /**
     * Set once per class in startServer.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void unreadRowBadgeAndDelete() throws Exception {
        final Activity home = AppHarness.loginToHome("922000001", "secret1", "Ann");
        final Peer bob = Peer.login(server, "922000002", "pw", "Bob");
        // Makes Ann and Bob friends, so Bob's messages appear in a row under his name.
        server.makeFriends(AppState.myUserId, bob.userId);
        // Two binary 0x04 frames with ids 1 and 2. The second is newest, so its text is the one
        // the row must show.
        bob.chat.send(0x04, Conn.bin(1, AppState.myUserId, "are you there?"));
        bob.chat.send(0x04, Conn.bin(2, AppState.myUserId, "see you at six"));

        final ListView list = (ListView) home.findViewById(R.id.lv_chat);
        AppHarness.idleUntil("Bob's row with 2 unread", 15000, new Callable<Boolean>() {
            public Boolean call() {
                // There must be exactly one row, since both messages belong to one conversation.
                if (list.getCount() != 1) return false;
                android.view.View row = list.getAdapter().getView(0, null, list);
                return text(row, R.id.tv_name).equals("Bob") && text(row, R.id.tv_message).equals("see you at six")
                        && text(row, R.id.tv_quantity).equals("2");
            }
        });
        AppHarness.idleUntil("badge total 2", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the host's AppState.pageIndex reaches 2, the total the wait is
                // labelled with.
                return com.zalbetia.util.AppState.pageIndex == 2;
            }
        });
        // The first tab's custom view carries the badge text.
        final TextView tabBadge = (TextView) com.zalbetia.activity.HomeActivity.tabLayout.getTabAt(0).getCustomView()
                .findViewById(com.imchat.R.id.tv_notify);
        assertEquals("2", tabBadge.getText().toString());

        // Home pauses as the chat opens: the launcher badge keeps the chats' 2 unread.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        Intent badge = null;
        // Keeps the last badge broadcast. If none was sent, badge stays null and the next line
        // throws.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) badge = i;
        assertEquals(2, badge.getIntExtra("badge_count", -1));
        // Reading the chat clears the row without a reload and gives the host the new total.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppHarness.next(com.seldenia.activity.ChatActivity.class, 5000);
        AppHarness.idleUntil("row read, totals 0", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getView(0, null, list).findViewById(R.id.v_notify).getVisibility() == View.GONE
                        && com.zalbetia.util.AppState.pageIndex == 0 && tabBadge.getVisibility() == View.GONE;
            }
        });

        // Long press, delete, confirm: the row goes, and so does the server's copy.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The first dialog is the row menu and the second is the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.v_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHarness.idleUntil("row and cloud copy gone", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Holds the store's lock while reading the cloud copy, alongside the list count
                // and the local packets.
                synchronized (server.store) {
                    return list.getCount() == 0 && server.store.cloud(server.store.user(AppState.myUserId), 1, bob.userId).isEmpty()
                            && AppState.dbHelper.loadPackets().isEmpty();
                }
            }
        });
    }

    /**
     * Returns the text of the TextView with the given id inside a row.
     */
    static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
