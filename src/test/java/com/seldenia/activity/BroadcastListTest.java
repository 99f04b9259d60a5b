package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.seldenia.R;
import com.seldenia.util.AppState;

import stubserver.StubServer;
import stubserver.Store;

/**
 * A broadcast list Ann keeps on the server (made on another device) comes with the chat
 * login after a reconnect; opened, a text from it reaches every recipient;
 * removing Cy in the list's info screen leaves only Bob receiving; Dan, added with the info
 * screen's add button, receives the next text. The info screen offers no
 * "leave" for a broadcast list.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastListTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void syncSendAndEditBroadcastList() throws Exception {
        final Activity home = AppHarness.loginToHome("999000001", "secret1", "Ann");
        final Peer bob = Peer.login(server, "999000002", "pw", "Bob");
        final Peer cy = Peer.login(server, "999000003", "pw", "Cy");
        final Peer dan = Peer.login(server, "999000004", "pw", "Dan");
        server.makeFriends(AppState.myUserId, dan.userId);
        final Store.Broadcast list;
        synchronized (server.store) {
            list = server.store.newBroadcast(AppState.myUserId, "Family");
            list.members.add(bob.userId);
            list.members.add(cy.userId);
            server.store.user(AppState.myUserId).chat.close();
        }

        AppHarness.idleUntil("broadcast list synced by the new login", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return AppState.daoHelper.getBroadcast(list.id) != null;
            }
        });
        // Nothing in this build opens a stored list (the chats tab leaves out chat type 4 on
        // purpose, and no screen opens the picker that makes one), so the test opens it as
        // CreateBroadcastReceiver opens a new list (BroadcastPickerTest).
        ChatGroupActivity2 chat = AppHarness.start(ChatGroupActivity2.class,
                new android.content.Intent(home, ChatGroupActivity2.class).putExtra("userId", list.id).putExtra("mode", 3));
        ((EditText) chat.findViewById(R.id.et_chat)).setText("dinner at 8");
        chat.findViewById(R.id.btn_send).performClick();
        for (Peer p : new Peer[] {bob, cy}) {
            Map<String, Object> got = p.awaitJson(p.chat, 0x9b, 10000);
            assertEquals(list.id, ((Number) got.get("broadcast")).intValue());
            assertTrue(got.toString(), got.toString().contains("dinner at 8"));
        }

        shadowOf(chat).clickMenuItem(R.id.seldenia_menu_info);
        final GroupInfoActivity info = AppHarness.next(GroupInfoActivity.class, 5000);
        assertFalse(info.findViewById(R.id.btn_leave_group).isShown());
        final ListView members = (ListView) info.findViewById(R.id.lv_member);
        final int[] row = {-1};
        AppHarness.idleUntil("Cy in the member list", 10000, new Callable<Boolean>() {
            public Boolean call() {
                if (members.getAdapter() == null) return false;
                for (int i = 0; i < members.getAdapter().getCount(); i++)
                    if (cy.userId == ((com.seldenia.database.model.AzContact) info.memberAdapter.contacts.get(i)).getState()) row[0] = i;
                return row[0] >= 0;
            }
        });
        members.getOnItemLongClickListener().onItemLongClick(members, null, row[0], row[0]);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppHarness.idleUntil("Cy removed on the server", 10000, new Callable<Boolean>() {
            public Boolean call() {
                synchronized (server.store) {
                    return !list.members.contains(cy.userId) && list.members.contains(bob.userId);
                }
            }
        });

        // Dan added with the add button's picker (INVITE_CHAT_GROUP with the list's id): the picker
        // closes, the server's list and the app's have him, and the list's next text reaches him.
        info.findViewById(R.id.btn_add_member).performClick();
        final SelectContactChatGroupActivity pick = GroupChatTest.invite("Dan");
        AppHarness.idleUntil("Dan added", 10000, new Callable<Boolean>() {
            public Boolean call() {
                synchronized (server.store) {
                    return pick.isFinishing() && list.members.contains(dan.userId);
                }
            }
        });
        info.onBackPressed();
        shadowOf(chat).clickMenuItem(R.id.seldenia_menu_info);
        final GroupInfoActivity again = AppHarness.next(GroupInfoActivity.class, 5000);
        AppHarness.idleUntil("Dan in the list's members", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return GroupChatTest.listed(again, dan.userId);
            }
        });
        again.onBackPressed();
        ((EditText) chat.findViewById(R.id.et_chat)).setText("lunch at 1");
        chat.findViewById(R.id.btn_send).performClick();
        Map<String, Object> got = dan.awaitJson(dan.chat, 0x9b, 10000);
        assertEquals(list.id, ((Number) got.get("broadcast")).intValue());
        assertTrue(got.toString(), got.toString().contains("lunch at 1"));

        // Bob and Dan removed in one request: the server's answer lists both, and the app's copy loses both.
        assertTrue(members(list.id).containsAll(java.util.Arrays.asList(bob.userId, dan.userId)));
        com.seldenia.cache.ChatPacketSender.editBroadcast(list.id, null, null, java.util.Arrays.asList(bob.userId, dan.userId), ++AppState.lastSyncTime);
        AppHarness.idleUntil("Dan gone from the app's list", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !members(list.id).contains(dan.userId);
            }
        });
        synchronized (server.store) {
            assertTrue(list.members.isEmpty());
        }
        assertFalse("Bob gone from the app's list too", members(list.id).contains(bob.userId));
    }

    /** The member ids of the app's stored broadcast list. */
    static java.util.List<Integer> members(int id) throws Exception {
        org.json.JSONArray ids = new org.json.JSONArray(AppState.daoHelper.getBroadcast(id).getContactIdsJson());
        java.util.List<Integer> out = new java.util.ArrayList<Integer>();
        for (int i = 0; i < ids.length(); i++) out.add(ids.getInt(i));
        return out;
    }
}
