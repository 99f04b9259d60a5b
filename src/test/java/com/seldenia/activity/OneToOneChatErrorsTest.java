/*
 * Drives one chat with Bob through three failure cases in a fixed order, on a stub server started
 * once for the class: a packet from Bob that makes the server refuse the user's text, a message
 * that arrives twice, and a file download that fails. Every check polls the UI or the database
 * through AppHarness.idleUntil with a timeout instead of sleeping. Each step reuses the same open
 * ChatActivity and Bob's connection, so later steps rely on the state the earlier ones leave
 * behind.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;

import stubserver.Conn;
import stubserver.Json;

/**
 * Error paths of the one-to-one chat: a text to a peer who blocked the user is refused by the
 * server and shown blocked; a message delivered twice is stored once; a file whose download fails
 * is reported and stays to be downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatErrorsTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Test
    public void blockedDuplicateFailedDownload() throws Exception {
        final ChatActivity chat = ChatHarness.openChat("5550009901", "15550009902", "Bob");
        Peer bob = ChatHarness.peer;

        // The test waits for the same code on Bob's connection before the text is sent, so the
        // server has already handled Bob's packet; without the wait the text could reach the
        // server first and the block tick would never appear.
        bob.chat.send(0x57, Json.of("targetUser", AppState.myUserId, "type", 3));
        bob.await(bob.chat, 0x57, 5000);
        ((EditText) chat.findViewById(R.id.et_chat)).setText("Are you there?");
        chat.findViewById(R.id.btn_send).performClick();
        AppHarness.idleUntil("blocked tick", 10000, new Callable<Boolean>() {
            public Boolean call() {
                View row = ChatHarness.row(chat, "Are you there?");
                return row != null && ChatHarness.tick(row) == R.drawable.seldenia_message_block;
            }
        });
        // The toast is checked only after the tick has appeared, and its text is the resource
        // string formatted with the peer's name.
        assertEquals(chat.getString(R.string.seldenia_msg_blocked, "Bob"), ShadowToast.getTextOfLatestToast());
        // A second packet with type 0 is sent and acknowledged before the duplicate check, so the
        // following steps don't run with the earlier type 3 packet still in effect.
        bob.chat.send(0x58, Json.of("targetUser", AppState.myUserId, "type", 0));
        bob.await(bob.chat, 0x58, 5000);

        // the same message twice (a resend after a lost report): one row
        for (int i = 0; i < 2; i++) bob.chat.send(0x04, Conn.bin(4242, AppState.myUserId, "Once only"));
        // This poll only shows that the row exists and would pass even with two rows; the database
        // count below is what proves the second copy was dropped.
        AppHarness.idleUntil("message", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return ChatHarness.row(chat, "Once only") != null;
            }
        });
        // Waiting for the app's reply on Bob's connection gives it time to finish handling the
        // copies before the database is read.
        bob.await(bob.chat, 0x1e, 5000);
        int copies = 0;
        // Matching by content rather than taking the list size keeps the earlier blocked text out
        // of the count.
        for (IMMessage m : AppState.dbHelper.loadChatMessages(bob.userId, 1)) if ("Once only".equals(m.content)) copies++;
        assertEquals(1, copies);

        // a file the server no longer has
        bob.chat.send(0x79, Json.of("to", AppState.myUserId, "id", 4343, "type", 8, "url",
                "http://127.0.0.1:" + AppHarness.server().getHttpPort() + "/files/gone.txt", "fileLength", 1,
                "duration", 0, "fileName", "gone.txt", "msgSenderId", bob.userId));
        // The URL points at the stub server's own HTTP port but at a file the server never stored,
        // so the download started by the tap fails.
        AppHarness.idleUntil("file row", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return ChatHarness.row(chat, "gone.txt") != null;
            }
        });
        ChatHarness.row(chat, "gone.txt").findViewById(R.id.v_content).performClick();
        // The expected toast is the resource string, then a space, then the file name.
        final String failed = chat.getString(R.string.seldenia_download_file_fail) + " gone.txt";
        AppHarness.idleUntil("download failed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(failed);
            }
        });
        // After the failure the icon still shows the download drawable, so the file remains
        // offered for download and is not opened.
        ImageView icon = (ImageView) ChatHarness.row(chat, "gone.txt").findViewById(R.id.im_open_file);
        assertEquals(R.drawable.seldenia_ic_download_file, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The file message is found by its chatType, which holds the id 4343 that was sent, and
        // its retryCount must still be 0.
        for (IMMessage m : AppState.dbHelper.loadChatMessages(bob.userId, 1)) if (m.chatType == 4343) assertEquals(0, m.retryCount);
    }
}
