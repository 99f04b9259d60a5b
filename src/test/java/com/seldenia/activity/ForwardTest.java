/*
 * Checks forwarding of a group photo. Ann has Cy as her only friend, and Bob posts a text and a
 * photo to a group with her. Once both are stored, the chat is opened and their positions are
 * found. A long click on the text shows no forward item, while a long click on the photo does.
 * Forwarding opens ForwardActivity, where Cy's row is chosen and confirmed. Cy must then receive a
 * type 1 frame with the same URL, Bob as msgSenderId and Ann as from.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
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
import com.seldenia.adapter.ContactSelectAdapter;
import com.seldenia.util.AppState;

import stubserver.Json;
import stubserver.StubServer;

/**
 * A photo Bob posted in a group is forwarded by Ann to her friend Cy from the message menu;
 * Cy gets the same file with Bob as its first sender. A text message offers no forward.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {
    /**
     * Set by startServer before the test runs.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void forwardPhotoToFriend() throws Exception {
        final Activity home = AppHarness.loginToHome("944000001", "secret1", "Ann");
        final Peer bob = Peer.login(server, "944000002", "pw", "Bob");
        final Peer cy = Peer.login(server, "944000003", "pw", "Cy");
        server.makeFriends(AppState.myUserId, cy.userId);
        AppHarness.idleUntil("Cy a friend", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Cy is the only friend, so a list of size 1 means he has arrived in the app's
                // cache.
                return com.zalbetia.cache.ContactCache.getInstance().getContactList().size() == 1;
            }
        });
        int groupId = bob.makeGroup(AppState.myUserId, "Photos");
        // The URL points at the server's HTTP port. Only the URL itself is compared at the end.
        String url = "http://" + server.getHost() + ":" + server.getHttpPort() + "/files/beach.jpg";
        // msgId 5 is the text and msgId 6 the photo. Both are looked up by these ids below.
        bob.chat.send(0x2d, Json.of("group", groupId, "groupName", "Photos", "msgId", 5, "type", 0, "msg", "look"));
        bob.chat.send(0x2d, Json.of("group", groupId, "groupName", "Photos", "msgId", 6, "type", 1, "url", url,
                "fileName", "beach.jpg", "fileLength", 2048, "msgSenderId", bob.userId, "width", 10, "height", 10));

        AppHarness.idleUntil("both messages stored", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Both messages must be stored before the chat opens, so its list holds them.
                return AppState.dbHelper.findMessageByMsgId(5) != null && AppState.dbHelper.findMessageByMsgId(6) != null;
            }
        });
        final ChatGroupActivity chat = ChatHarness.openOnlyChat(home);
        final int[] at = new int[2];
        AppHarness.idleUntil("text and photo shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Both indices are reset on every poll, so a position from an earlier pass can't
                // count.
                at[0] = at[1] = -1;
                for (int i = 0; i < chat.messages.size(); i++) {
                    if ("look".equals(chat.messages.get(i).content)) at[0] = i;
                    // The photo is found by its stored msgType 11 rather than by content.
                    if (chat.messages.get(i).msgType == 11) at[1] = i;
                }
                return at[0] >= 0 && at[1] >= 0;
            }
        });

        chat.onLongClick2(at[0], 0);
        // A long click on the text starts the action mode, and the forward item must be hidden.
        assertFalse("no forward for a text", chat.actionMode.getMenu().findItem(R.id.seldenia_menu_forward).isVisible());
        chat.onItemClick(at[0]);
        chat.onLongClick2(at[1], 0);
        assertTrue(chat.actionMode.getMenu().findItem(R.id.seldenia_menu_forward).isVisible());
        chat.actionMode.getMenu().performIdentifierAction(R.id.seldenia_menu_forward, 0);

        final ForwardActivity forward = AppHarness.next(ForwardActivity.class, 5000);
        final ListView contacts = (ListView) forward.findViewById(R.id.lv_contact);
        final int[] row = {-1};
        AppHarness.idleUntil("Cy listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                ContactSelectAdapter a = (ContactSelectAdapter) contacts.getAdapter();
                // Cy's row is found by contact name, since the contact order isn't fixed.
                if (a != null) for (int i = 0; i < a.getCount(); i++) if ("Cy".equals(a.getContact(i).getName())) row[0] = i;
                return row[0] >= 0;
            }
        });
        // The listener is called directly with no view, using the row index as the id.
        contacts.getOnItemClickListener().onItemClick(contacts, null, row[0], row[0]);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHarness.idleUntil("sent", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });

        // Cy's next 0x79 frame is the forwarded photo.
        Map<String, Object> got = cy.awaitJson(cy.chat, 0x79, 10000);
        assertEquals(url, got.get("url"));
        assertEquals(1, Json.i(got, "type", 0));
        // The first sender is kept as Bob, while from is Ann, who forwarded it.
        assertEquals(bob.userId, Json.i(got, "msgSenderId", 0));
        assertEquals(AppState.myUserId, Json.i(got, "from", 0));
    }
}
