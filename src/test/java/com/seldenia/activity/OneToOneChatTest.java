/*
 * Follows one conversation with Bob from start to finish in a single test. The user sends texts
 * and their tick drawable changes, a blank text is ignored, and Bob's typing notice and texts
 * arrive. A text is then sent while the chat socket is down, the screen is reopened from stored
 * history, and the failed text is resent once the app is connected again. The private waitFor
 * polls a row's tick, and every phase depends on what the one before left behind: the open
 * ChatActivity, Bob's connection and the stored messages.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;

import android.view.View;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.net.ChatSocketManager;
import com.seldenia.util.AppState;

import stubserver.Conn;

/**
 * One-to-one chat, opened from the friend's profile: two texts go out (sent, then
 * delivered ticks once the peer reports them), an empty one is not sent, the peer's texts show
 * and are reported seen, the peer's typing shows, and a text sent while the socket is down is
 * shown failed and goes out from its resend button once online; opened again, the chat shows its
 * history.
 */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    /**
     * Polls for up to 15 seconds until a row with the text exists and its tick equals the given
     * drawable; the label includes the text and the tick, so a timeout shows which state never
     * arrived.
     */
    private static void waitFor(final ChatActivity chat, final String text, final int tick) {
        AppHarness.idleUntil(text + " tick " + tick, 15000, new Callable<Boolean>() {
            public Boolean call() {
                View row = ChatHarness.row(chat, text);
                return row != null && ChatHarness.tick(row) == tick;
            }
        });
    }

    @Test
    public void sendReceiveTicksTyping() throws Exception {
        final ChatActivity chat = ChatHarness.openChat("5550002201", "15550002202", "Bob");
        Peer bob = ChatHarness.peer;
        EditText input = (EditText) chat.findViewById(R.id.et_chat);
        for (String text : new String[] {"Hello Bob", "How are you?"}) {
            input.setText(text);
            chat.findViewById(R.id.btn_send).performClick();
            // The payload Bob receives starts with the message id and the sender id as big-endian
            // ints, and the text is decoded from byte 16 onward, so bytes 8 to 15 are skipped.
            byte[] got = bob.await(bob.chat, 0x05, 10000);
            ByteBuffer b = ByteBuffer.wrap(got);
            int msgId = b.getInt();
            assertEquals(AppState.myUserId, b.getInt());
            assertEquals(text, new String(got, 16, got.length - 16, "UTF-8"));
            // The sent tick must show before Bob's report, so the later change to delivered can
            // only come from that report.
            waitFor(chat, text, R.drawable.seldenia_message_sent);
            // Bob reports the message back with its id and the user's id, and the row's tick is
            // expected to turn delivered after that.
            bob.chat.send(0x1e, Conn.bin(msgId, AppState.myUserId));
            waitFor(chat, text, R.drawable.seldenia_message_delivered);
            // After the report, the stored message found by its id and recipient has a duration of
            // 3.
            assertEquals(3, AppState.dbHelper.findMessageByMsgAndRecipient(msgId, bob.userId).duration);
        }
        // an empty text is not sent
        int before = AppState.dbHelper.loadChatMessages(bob.userId, 1).size();
        input.setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals(before, AppState.dbHelper.loadChatMessages(bob.userId, 1).size());

        // the peer types, then writes twice: typing line, bubbles, stored, reported delivered and seen
        bob.chat.send(0x8e, stubserver.Json.of("to", AppState.myUserId));
        // The typing line is a view that becomes visible, and its text joins the peer's name with
        // the typing string.
        AppHarness.idleUntil("typing line", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return chat.findViewById(R.id.v_typing).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(AppHarness.texts(chat).contains("Bob " + chat.getString(R.string.seldenia_typing)));
        for (int i = 0; i < 2; i++) {
            final String text = "Fine " + i;
            // Bob's texts use ids 500 and 501, so each receipt can be matched to its own message.
            bob.chat.send(0x04, Conn.bin(500 + i, AppState.myUserId, text));
            AppHarness.idleUntil("bubble " + text, 10000, new Callable<Boolean>() {
                public Boolean call() {
                    return ChatHarness.row(chat, text) != null;
                }
            });
            // For each message Bob gets two replies from the app: a binary packet that starts with
            // the id, and a JSON packet whose msgIds list starts with the same id.
            assertEquals(500 + i, ByteBuffer.wrap(bob.await(bob.chat, 0x1e, 10000)).getInt());
            assertEquals(500 + i, ((Number) ((List<?>) bob.awaitJson(bob.chat, 0xb2, 10000).get("msgIds")).get(0)).intValue());
        }
        List<IMMessage> stored = AppState.dbHelper.loadChatMessages(bob.userId, 1);
        // The first stored entry is Bob's latest text, which shows that loadChatMessages returns
        // the newest message first.
        assertEquals("Fine 1", stored.get(0).content);
        assertEquals(bob.userId, stored.get(0).fromId);

        // the socket drops: a text sent now is shown failed, with its resend button
        AppHarness.server().store.user(AppState.myUserId).chat.close();
        // The server closes the user's chat connection, and the test waits until
        // ChatSocketManager.connected is false, so the next send cannot still go out over the old
        // socket.
        AppHarness.idleUntil("chat socket down", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !ChatSocketManager.connected;
            }
        });
        input.setText("Lost");
        chat.findViewById(R.id.btn_send).performClick();
        // The text sent while offline is kept in the list with the error tick, and its resend
        // button is visible.
        waitFor(chat, "Lost", R.drawable.seldenia_message_error);
        assertEquals(View.VISIBLE, ChatHarness.row(chat, "Lost").findViewById(R.id.btn_resend).getVisibility());

        // the chat opened again by the peer's id (as the chat list opens it) shows the history
        ChatHarness.controller.pause().stop().destroy();
        // The new screen is started with only the userId and fullname extras, instead of through
        // openChat.
        ChatActivity again = AppHarness.start(ChatActivity.class,
                new android.content.Intent(chat, ChatActivity.class).putExtra("userId", bob.userId).putExtra("fullname", "Bob"));
        for (String text : new String[] {"Hello Bob", "How are you?", "Fine 0", "Fine 1", "Lost"})
            assertTrue(text, ChatHarness.row(again, text) != null);
        // The delivered tick is still shown after reopening, so it was stored and not just drawn.
        assertEquals(R.drawable.seldenia_message_delivered, ChatHarness.tick(ChatHarness.row(again, "Hello Bob")));

        // back online, the failed text is sent again from its resend button
        AppHarness.idleUntil("logged in again", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return ChatSocketManager.connected;
            }
        });
        // The resend button is tapped only after the connection flag is true again; tapped
        // earlier, the resend would fail just like the first attempt.
        ChatHarness.row(again, "Lost").findViewById(R.id.btn_resend).performClick();
        // The resent payload has the same layout as a first send, with the text starting at byte
        // 16.
        byte[] resent = bob.await(bob.chat, 0x05, 10000);
        assertEquals("Lost", new String(resent, 16, resent.length - 16, "UTF-8"));
    }
}
