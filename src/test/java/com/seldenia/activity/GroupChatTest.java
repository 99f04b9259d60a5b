package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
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
import com.seldenia.view.dialog.GroupNameDialog;

import stubserver.Json;
import stubserver.StubServer;

/**
 * Groups: from the home screen's "new group" button, pick two friends, name the group (a
 * one-letter name is refused), chat in it with sender names and typing, rename it, invite a
 * friend through the invite picker and leave it (handing admin over) from the group info screen.
 * A group known only from the group-list reply shows its member count in the contacts tab.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void createChatAndLeaveGroup() throws Exception {
        Activity home = AppHarness.loginToHome("911000001", "secret1", "Ann");
        final Peer bob = Peer.login(server, "911000002", "pw", "Bob");
        final Peer cy = Peer.login(server, "911000003", "pw", "Cy");
        final Peer dan = Peer.login(server, "911000004", "pw", "Dan");
        server.makeFriends(AppState.myUserId, bob.userId);
        server.makeFriends(AppState.myUserId, cy.userId);
        server.makeFriends(AppState.myUserId, dan.userId);
        AppHarness.idleUntil("three friends", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return com.zalbetia.cache.ContactCache.getInstance().getContactList().size() >= 3;
            }
        });

        home.findViewById(com.imchat.R.id.btn_new_group).performClick();
        // While the picker's contacts still load (their task held back): a search typed, the
        // screen paused and resumed; then the task runs.
        final java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(Runnable r) {
                held.add(r);
            }
        });
        final SelectContactChatGroupActivity pick = AppHarness.next(SelectContactChatGroupActivity.class, 5000);
        ((EditText) pick.findViewById(R.id.et_search)).setText("B");
        ((EditText) pick.findViewById(R.id.et_search)).setText("");
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(pick);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(pick);
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        Thread loader = new Thread() {
            public void run() {
                for (Runnable r : held) r.run();
            }
        };
        loader.start();
        loader.join();
        final ListView list = (ListView) pick.findViewById(R.id.lv_contacts);
        AppHarness.idleUntil("friends listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(pick, list, "Bob") >= 0 && rowOf(pick, list, "Cy") >= 0;
            }
        });
        int bobs = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if ("Bob".equals(((com.seldenia.adapter.ContactSelectAdapter) list.getAdapter()).getContact(i).getName())) bobs++;
        assertEquals("Bob listed once", 1, bobs);
        for (String name : new String[] {"Bob", "Cy"}) {
            int row = rowOf(pick, list, name);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        shadowOf(pick).clickMenuItem(R.id.seldenia_menu_send);
        GroupNameDialog dialog = (GroupNameDialog) ShadowDialog.getLatestDialog();
        dialog.nameInput.setText("T");
        assertFalse("a one-letter name is refused", dialog.findViewById(R.id.btn_positive).isEnabled());
        dialog.nameInput.setText("Trip");
        dialog.findViewById(R.id.btn_positive).performClick();

        Map<String, Object> made = bob.awaitJson(bob.chat, 0x8f, 10000);
        assertEquals("Trip", made.get("name"));
        final int groupId = Json.i(made, "group", 0);
        final ChatGroupActivity chat = AppHarness.next(ChatGroupActivity.class, 10000);

        // Ann writes: both members receive it under the group.
        ((EditText) chat.findViewById(R.id.et_chat)).setText("hello all");
        chat.findViewById(R.id.btn_send).performClick();
        Map<String, Object> got = cy.awaitJson(cy.chat, 0x92, 10000);
        assertEquals(groupId, Json.i(got, "group", 0));
        assertTrue(got.toString(), got.toString().contains("hello all"));
        // Bob's delivery receipt arrives twice (a resend): the delivered count stays 1.
        final java.util.List<Integer> counts = new java.util.ArrayList<Integer>();
        android.support.v4.content.LocalBroadcastManager.getInstance(AppState.appContext).registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(android.content.Context c, android.content.Intent i) {
                counts.add(i.getIntExtra("groupNumDilivery", -1));
            }
        }, new android.content.IntentFilter(com.seldenia.util.NotifyAction.MESSAGE_GROUP_DELIVER.getKey()));
        int sentId = Json.i(got, "msgId", 0);
        for (int i = 0; i < 2; i++) bob.chat.send(0x4a, Json.of("group", groupId, "msgId", sentId, "msgSender", AppState.myUserId));
        AppHarness.idleUntil("both receipts handled", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return counts.size() >= 2;
            }
        });
        assertEquals("[1, 1]", counts.toString());
        assertEquals(1, AppState.dbHelper.findMessageByMsgAndRecipient(sentId, groupId).height);

        // Bob types and writes: Ann sees who is typing, then his message under his name.
        bob.chat.send(0x95, Json.of("group", groupId));
        AppHarness.idleUntil("Bob typing", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(chat).toString().contains("Bob");
            }
        });
        bob.chat.send(0x2d, Json.of("group", groupId, "groupName", "Trip", "msgId", 7, "type", 0, "msg", "hi Ann"));
        AppHarness.idleUntil("Bob's message with his name", 10000, new Callable<Boolean>() {
            public Boolean call() {
                String t = AppHarness.texts(chat).toString();
                return t.contains("hi Ann") && t.contains("Bob");
            }
        });

        // Ann, the admin, leaves from the group info screen: Bob is told, and another member is admin.
        shadowOf(chat).clickMenuItem(R.id.seldenia_menu_info);
        final GroupInfoActivity info = AppHarness.next(GroupInfoActivity.class, 5000);
        // Renamed by its admin: the same name is refused, a new one reaches the members.
        info.findViewById(R.id.btn_edit).performClick();
        GroupNameDialog rename = (GroupNameDialog) ShadowDialog.getLatestDialog();
        rename.nameInput.setText("Trip");
        assertFalse("the same name is refused", rename.findViewById(R.id.btn_positive).isEnabled());
        rename.nameInput.setText("Trip 2027");
        rename.findViewById(R.id.btn_positive).performClick();
        assertEquals("Trip 2027", cy.awaitJson(cy.chat, 0x98, 10000).get("name"));
        AppHarness.idleUntil("the new name shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(info).contains("Trip 2027");
            }
        });
        synchronized (server.store) {
            assertEquals("Trip 2027", server.store.groups.get(groupId).name);
        }

        // The admin invites Dan through the invite picker: it closes, and the member list gains him.
        info.findViewById(R.id.btn_add_member).performClick();
        final SelectContactChatGroupActivity invite = invite("Dan");
        AppHarness.idleUntil("the invite picker closed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return invite.isFinishing();
            }
        });
        // back on the group's info screen (opened again, as on return it asks the server for the group): Dan is listed
        info.onBackPressed();
        shadowOf(chat).clickMenuItem(R.id.seldenia_menu_info);
        final GroupInfoActivity again = AppHarness.next(GroupInfoActivity.class, 5000);
        AppHarness.idleUntil("Dan a member", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return listed(again, dan.userId);
            }
        });

        again.findViewById(R.id.btn_leave_group).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Map<String, Object> left = bob.awaitJson(bob.chat, 0x91, 10000);
        assertEquals(AppState.myUserId, Json.i(left, "leaveUser", 0));
        assertTrue("admin handed to another member", Json.i(left, "newAdmin", 0) != AppState.myUserId);
        // the group is stored with the three members left
        AppHarness.idleUntil("Ann gone from the group", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !AppState.daoHelper.getGroup(groupId).getContactIdsJson().contains(String.valueOf(AppState.myUserId));
            }
        });
        assertEquals(3, AppState.daoHelper.getGroup(groupId).getContactCount());

        // A group known only from the group-list reply shows its member count in the contacts tab's Groups list.
        synchronized (server.store) {
            stubserver.Store.Group club = server.store.newGroup("Club", AppState.myUserId, 0);
            club.members.add(bob.userId);
            club.members.add(cy.userId);
        }
        com.zalbetia.contacts.ContactsFragment contacts = AppHarness.fragment(home, com.zalbetia.contacts.ContactsFragment.class);
        com.zalbetia.contacts.ContactsFragment.groupTab.performClick();
        final ListView groups = (ListView) contacts.getView().findViewById(com.imchat.R.id.lv_groups);
        final String[] count = {null};
        AppHarness.idleUntil("Club listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; groups.getAdapter() != null && i < groups.getAdapter().getCount(); i++) {
                    android.view.View row = AppHarness.row(groups, i);
                    if ("Club".equals(((android.widget.TextView) row.findViewById(R.id.contactName)).getText().toString()))
                        count[0] = ((android.widget.TextView) row.findViewById(R.id.tv_num_member)).getText().toString();
                }
                return count[0] != null;
            }
        });
        assertTrue(count[0], count[0].startsWith("3 member"));
    }

    /** In the invite picker that the group info screen's add button opens: the friend picked, then Send. */
    static SelectContactChatGroupActivity invite(String name) {
        final SelectContactChatGroupActivity invite = AppHarness.next(SelectContactChatGroupActivity.class, 5000);
        final ListView friends = (ListView) invite.findViewById(R.id.lv_contacts);
        final String friend = name;
        AppHarness.idleUntil(name + " listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(invite, friends, friend) >= 0;
            }
        });
        int row = rowOf(invite, friends, name);
        friends.performItemClick(friends.getAdapter().getView(row, null, friends), row, row);
        shadowOf(invite).clickMenuItem(R.id.seldenia_menu_send);
        return invite;
    }

    /** Whether the group info screen lists the user among the members. */
    static boolean listed(GroupInfoActivity info, int userId) {
        boolean listed = false;
        for (int i = 0; info.memberAdapter != null && i < info.memberAdapter.contacts.size(); i++)
            listed |= info.memberAdapter.contacts.get(i).getState() == userId;
        return listed;
    }

    static int rowOf(Activity a, ListView list, String name) {
        com.seldenia.adapter.ContactSelectAdapter ad = (com.seldenia.adapter.ContactSelectAdapter) list.getAdapter();
        if (ad == null) return -1;
        for (int i = 0; i < ad.getCount(); i++) if (name.equals(ad.getContact(i).getName())) return i;
        return -1;
    }
}
