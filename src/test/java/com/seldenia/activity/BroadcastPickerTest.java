/*
 * Runs one contact-picker scenario under Robolectric against the shared StubServer. The app first
 * has to cache both friends. Then two ContactSelectActivity instances are started by hand: one as
 * a new broadcast list, and one as a new group with the channel box ticked. rowOf finds a friend's
 * row through the picker's adapter. Each step waits through AppHarness.idleUntil, and results are
 * checked both in the server's Store, read under its lock, and in the app's next screen.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.Peer;
import com.seldenia.R;
import com.seldenia.view.dialog.GroupNameDialog;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.AppState;

import stubserver.StubServer;
import stubserver.Store;

/**
 * The SDK's contact picker (ContactSelectActivity) gets its friend pages and search
 * results from the app (CusApplication's CodeMessageCallback), and as a new broadcast list (mode 3,
 * action 2) sends CHAT_BROADCAST_CREATE_LIST; the server's success (r 0) opens the list's chat.
 * As a new group with the channel box ticked it makes a channel (group type 1).
 * In this build (ServerConfig.TYPE_AUTO 0) no screen opens the picker, so the test starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastPickerTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void pickFromFriendPagesAndCreateList() throws Exception {
        Activity home = ChatHarness.loginWithFriend("5550001001", "15550001002", "Bob");
        final Peer cy = Peer.login(server, "15550001003", "pw", "Cy");
        server.makeFriends(AppState.myUserId, cy.userId);
        // The picker pages come from the app's ContactCache, so both friends must be cached before
        // it starts.
        AppHarness.idleUntil("both friends known to the app", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return com.zalbetia.cache.ContactCache.getInstance().getContact(ChatHarness.peer.userId) != null
                        && com.zalbetia.cache.ContactCache.getInstance().getContact(cy.userId) != null;
            }
        });
        final ContactSelectActivity picker = AppHarness.start(ContactSelectActivity.class,
                new Intent(home, ContactSelectActivity.class).putExtra("mode", 3).putExtra("action", 2));
        final ListView list = (ListView) picker.findViewById(R.id.lv_contacts);
        AppHarness.idleUntil("friend page listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // rowOf reads contactAdapter, so the list must have an adapter before rowOf is
                // used.
                return list.getAdapter() != null && rowOf(picker, "Bob") >= 0 && rowOf(picker, "Cy") >= 0;
            }
        });
        // Bob is selected before searching; the size check below shows the selection survives the
        // search.
        list.performItemClick(null, rowOf(picker, "Bob"), 0);

        // search by name: only Cy comes back
        EditText name = (EditText) picker.findViewById(R.id.et_search_name);
        // The search box is made visible by hand before its editor action is fired.
        picker.searchView.setVisibility(android.view.View.VISIBLE);
        name.setText("cy");
        // The search editor action is what sends the query.
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHarness.idleUntil("search result listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(picker, "Cy") >= 0 && rowOf(picker, "Bob") < 0;
            }
        });
        list.performItemClick(null, rowOf(picker, "Cy"), 0);
        // Holds Bob from the friend page and Cy from the search results.
        assertEquals(2, picker.selectedMap.size());

        // The send menu item opens a GroupNameDialog to name the list.
        shadowOf(picker).clickMenuItem(R.id.seldenia_menu_send);
        GroupNameDialog dialog = (GroupNameDialog) ShadowDialog.getLatestDialog();
        dialog.nameInput.setText("Family");
        dialog.findViewById(R.id.btn_positive).performClick();
        final ChatGroupActivity2 chat = AppHarness.next(ChatGroupActivity2.class, 10000);
        Store.Broadcast made;
        synchronized (server.store) {
            // The first entry the Store's broadcasts map yields is taken as the new list.
            made = server.store.broadcasts.values().iterator().next();
        }
        assertEquals("Family", made.name);
        assertTrue(made.members.contains(ChatHarness.peer.userId) && made.members.contains(cy.userId));
        // The list's chat receives the list id in its "userId" extra.
        assertEquals(made.id, chat.getIntent().getIntExtra("userId", 0));

        // As a new group (action 0) with the channel box ticked, the server makes a channel (type 1).
        final ContactSelectActivity group = AppHarness.start(ContactSelectActivity.class, new Intent(home, ContactSelectActivity.class));
        AppHarness.idleUntil("friends listed again", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return group.contactAdapter != null && rowOf(group, "Bob") >= 0 && rowOf(group, "Cy") >= 0;
            }
        });
        ListView friends = (ListView) group.findViewById(R.id.lv_contacts);
        friends.performItemClick(null, rowOf(group, "Bob"), 0);
        friends.performItemClick(null, rowOf(group, "Cy"), 0);
        // Ticks the channel box before sending, so the server should make a channel.
        group.findViewById(R.id.cb_create_chanel).performClick();
        shadowOf(group).clickMenuItem(R.id.seldenia_menu_send);
        GroupNameDialog name2 = (GroupNameDialog) ShadowDialog.getLatestDialog();
        name2.nameInput.setText("News");
        name2.findViewById(R.id.btn_positive).performClick();
        final Store.Group[] news = {null};
        AppHarness.idleUntil("the group made on the server", 10000, new Callable<Boolean>() {
            public Boolean call() {
                synchronized (server.store) {
                    // The new group is found by its name, "News".
                    for (Store.Group g : server.store.groups.values()) if ("News".equals(g.name)) news[0] = g;
                }
                return news[0] != null;
            }
        });
        // Type 1 marks the group as a channel.
        assertEquals("a channel", 1, news[0].type);
    }

    static int rowOf(ContactSelectActivity picker, String name) {
        // A linear scan for an exact name match; returns -1 when no row matches.
        for (int i = 0; i < picker.contactAdapter.getCount(); i++)
            if (name.equals(((AzContact) picker.contactAdapter.getContact(i)).getName())) return i;
        return -1;
    }
}
