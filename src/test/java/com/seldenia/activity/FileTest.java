/*
 * Checks file messages in a one-to-one chat with Bob. pick opens FileExplorerActivity from the
 * chat, enters the first listed folder, clicks the row whose entry key matches the name, and hands
 * the explorer's result to the chat. Two small files are sent and must reach Bob as type 8 frames
 * whose URL serves the last file's bytes. A file of 25 MiB plus one byte must end with the error
 * tick and a too-large toast. Bob then sends back the second file's URL. One tap downloads it into
 * the cache's file folder, and a second tap opens it with ACTION_VIEW.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import stubserver.Json;

/**
 * Files in the one-to-one chat: two files picked in FileExplorerActivity are uploaded to
 * the server's HTTP and sent (the peer gets their URLs, which serve the bytes), one over the
 * server's size limit is refused and shown failed; the peer's file
 * is shown, downloaded from its URL on a tap, stored as downloaded, and opened on the next tap.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    /**
     * Writes the text as UTF-8, replacing any earlier content.
     */
    private static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Picks a file of the shared storage's top folder in the app's file explorer, for the chat. */
    private static void pick(ChatActivity chat, final String name) {
        // The explorer is started from the chat's attach-file button, so its result belongs to
        // this chat.
        chat.findViewById(R.id.btn_attach_file).performClick();
        final FileExplorerActivity explorer = AppHarness.next(FileExplorerActivity.class, 5000);
        final ListView list = (ListView) explorer.findViewById(R.id.lv_file);
        // Row 0 is clicked to enter the folder the test files were written to.
        list.performItemClick(null, 0, 0);
        // A one-element array lets the anonymous Callable record the index it finds.
        final int[] at = {-1};
        AppHarness.idleUntil("folder listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    if (name.equals(((com.seldenia.database.model.SettingEntry) list.getAdapter().getItem(i)).key)) at[0] = i;
                return at[0] >= 0;
            }
        });
        list.performItemClick(null, at[0], 0);
        // Picking a file must finish the explorer at once.
        assertTrue(explorer.isFinishing());
        // The chat gets the explorer's own intent and result.
        shadowOf(chat).receiveResult(explorer.getIntent(), Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
    }

    @Test
    public void sendReceiveDownloadOpen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both read and write permission are granted, for picking files and for saving the
        // download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        write(new File(Environment.getExternalStorageDirectory(), "notes.txt"), "first file");
        write(new File(Environment.getExternalStorageDirectory(), "plan.txt"), "second file");
        final ChatActivity chat = ChatHarness.openChat("5550006601", "15550006602", "Bob");
        Peer bob = ChatHarness.peer;

        // The URL ends up as the second file's URL, which is reused for Bob's file below.
        String url = null;
        for (String name : new String[] {"notes.txt", "plan.txt"}) {
            pick(chat, name);
            Map<String, Object> got = ChatHarness.awaitJson(0x79, 15000);
            // Files are sent as type 8, the same type Bob's file uses below.
            assertEquals(8, Json.i(got, "type", 0));
            assertEquals(name, got.get("fileName"));
            url = (String) got.get("url");
            assertTrue(ChatHarness.row(chat, name) != null);
        }
        // The text after /files/ keys the server's store, which must hold the second file's 11
        // bytes.
        assertEquals("second file", new String(AppHarness.server().store.files.get(url.substring(url.indexOf("/files/") + 7)), "UTF-8"));

        // a file over the server's limit: refused by the upload, shown failed
        java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "big.bin"), "rw");
        // 25 * 1024 * 1024 + 1 = 26214401 bytes, set as the file's length without writing any
        // content.
        big.setLength(25 * 1024 * 1024 + 1);
        big.close();
        pick(chat, "big.bin");
        AppHarness.idleUntil("upload refused", 30000, new Callable<Boolean>() {
            public Boolean call() {
                View row = ChatHarness.row(chat, "big.bin");
                // The upload has failed once the row's tick shows the error drawable.
                return row != null && ChatHarness.tick(row) == R.drawable.seldenia_message_error;
            }
        });
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(chat.getString(R.string.seldenia_file_too_large)));

        // the peer sends a file back: shown, downloaded on a tap, then opened
        bob.chat.send(0x79, Json.of("to", AppState.myUserId, "id", 950, "type", 8, "url", url, "fileLength", 11,
                "duration", 0, "fileName", "plan-copy.txt", "msgSenderId", bob.userId));
        AppHarness.idleUntil("file row", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return ChatHarness.row(chat, "plan-copy.txt") != null;
            }
        });
        ChatHarness.row(chat, "plan-copy.txt").findViewById(R.id.v_content).performClick();
        // The download is expected in the cache's file folder under the name Bob gave it.
        final File saved = new File(SeldeNiaUtils.getCacheSubDir(chat, "file"), "plan-copy.txt");
        AppHarness.idleUntil("file downloaded", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (IMMessage m : AppState.dbHelper.loadChatMessages(ChatHarness.peer.userId, 1))
                    if (m.msgType == 15 && m.retryCount == 1) return true;
                return false;
            }
        });
        assertEquals("second file", new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
        View row = ChatHarness.row(chat, "plan-copy.txt");
        // After the download, the row shows the open-file icon.
        assertEquals(R.drawable.seldenia_ic_open_file, shadowOf(((android.widget.ImageView) row.findViewById(R.id.im_open_file)).getDrawable()).getCreatedFromResId());
        row.findViewById(R.id.v_content).performClick();
        // The second tap must start ACTION_VIEW with the saved file's path.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(saved.getAbsolutePath(), open.getData().getPath());
    }
}
