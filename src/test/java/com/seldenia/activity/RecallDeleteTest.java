/*
 * Runs in a group that Bob creates with the user, Ann. Ann sends a text and Bob posts one. The
 * long-press action mode is then used to check that recall is offered only on Ann's own message,
 * to recall that message, and to delete Bob's. The server is kept in a static field so the final
 * check can read Ann's cloud copy from the stub store. Message positions are looked up in
 * chat.messages each time, because a recall or a delete shifts them.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.Peer;
import com.seldenia.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;

import stubserver.Json;
import stubserver.StubServer;

/**
 * In a group a friend made: Ann recalls her own message for everyone (the recall is not
 * offered on another member's message), and deletes Bob's message, also from the cloud copy.
 */
@RunWith(RobolectricTestRunner.class)
public class RecallDeleteTest {
    /**
     * Set once in startServer and read at the end to inspect the server's store.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void recallOwnAndDeleteFromCloud() throws Exception {
        final Activity home = AppHarness.loginToHome("933000001", "secret1", "Ann");
        final Peer bob = Peer.login(server, "933000002", "pw", "Bob");
        // The group id is used both for Bob's post and for the cloud lookup at the end.
        final int groupId = bob.makeGroup(AppState.myUserId, "Crew");

        final ChatGroupActivity chat = ChatHarness.openOnlyChat(home);

        ((EditText) chat.findViewById(R.id.et_chat)).setText("oops wrong group");
        chat.findViewById(R.id.btn_send).performClick();
        // The id Ann's message received is taken from the packet Bob gets, and the recall must
        // later carry the same id.
        int sentId = Json.i(bob.awaitJson(bob.chat, 0x92, 10000), "msgId", 0);
        // Bob's message uses msgId 9, which is how it is found in the cloud copy at the end.
        bob.chat.send(0x2d, Json.of("group", groupId, "groupName", "Crew", "msgId", 9, "type", 0, "msg", "keep this"));
        final int[] at = new int[2];
        AppHarness.idleUntil("both messages shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Both indexes are reset to -1 on every poll, so a match from an earlier poll is
                // never kept.
                at[0] = at[1] = -1;
                for (int i = 0; i < chat.messages.size(); i++) {
                    if ("oops wrong group".equals(chat.messages.get(i).content)) at[0] = i;
                    if ("keep this".equals(chat.messages.get(i).content)) at[1] = i;
                }
                return at[0] >= 0 && at[1] >= 0;
            }
        });

        // Bob's message: recall is not offered.
        chat.onLongClick2(at[1], 0);
        // In the action mode opened on Bob's message, the recall item is hidden.
        assertFalse(chat.actionMode.getMenu().findItem(R.id.seldenia_menu_cancel).isVisible());
        chat.onItemClick(at[1]);

        // Ann's own message: recalled for everyone.
        chat.onLongClick2(at[0], 0);
        assertTrue(chat.actionMode.getMenu().findItem(R.id.seldenia_menu_cancel).isVisible());
        // The recall only goes out after the dialog's positive button, and Bob then receives a
        // packet with Ann's message id.
        chat.actionMode.getMenu().performIdentifierAction(R.id.seldenia_menu_cancel, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Map<String, Object> recall = bob.awaitJson(bob.chat, 0x97, 10000);
        assertEquals(sentId, Json.i(recall, "msgId", 0));

        // Bob's message: deleted here and from Ann's cloud copy.
        AppHarness.idleUntil("recalled row gone", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (IMMessage m : chat.messages) if ("oops wrong group".equals(m.content)) return false;
                return true;
            }
        });
        // Bob's index is looked up again, because removing the recalled row can move it.
        int keep = -1;
        for (int i = 0; i < chat.messages.size(); i++) if ("keep this".equals(chat.messages.get(i).content)) keep = i;
        chat.onLongClick2(keep, 0);
        chat.actionMode.getMenu().performIdentifierAction(R.id.seldenia_menu_delete, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog click before polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The test finishes only when the row is gone from the chat, no cloud entry with msgId 9
        // is left in Ann's group history, and the stored packets table is empty.
        AppHarness.idleUntil("gone here, in the cloud, and from the packets table", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (IMMessage m : chat.messages) if ("keep this".equals(m.content)) return false;
                for (Map<String, Object> m : server.store.cloud(server.store.user(AppState.myUserId), 3, groupId))
                    if (Json.i(m, "msgId", 0) == 9) return false;
                return AppState.dbHelper.loadPackets().isEmpty();
            }
        });
    }
}
