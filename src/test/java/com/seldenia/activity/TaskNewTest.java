/*
 * Drives the new-task form opened from a group chat's input and checks how picked files fill its
 * attachment grid. Ann logs in, and Bob creates a group with her so that her home screen holds
 * exactly one chat. The task button then opens TaskNewActivity. Each pick taps the grid's last
 * tile, expects a FileExplorerActivity request and answers it with a path, which is the order the
 * form needs before it appends an entry.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.Peer;
import com.seldenia.R;
import com.seldenia.util.AppState;

import stubserver.StubServer;

/**
 * The chat input's task button opens the new-task form; its add tile picks files through
 * the file explorer, a png becomes a photo entry (a capitalised .JPG does not), the add tile stays
 * last, and cancel closes the form.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskNewTest {
    /**
     * Shared by the test and set once per class by startServer.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void taskFormFromChatInput() throws Exception {
        final Activity home = AppHarness.loginToHome("966000001", "secret1", "Ann");
        Peer bob = Peer.login(server, "966000002", "pw", "Bob");
        // Bob's group is then Ann's only chat, which openOnlyChat relies on.
        bob.makeGroup(AppState.myUserId, "Jobs");
        ChatGroupActivity chat = ChatHarness.openOnlyChat(home);

        chat.findViewById(R.id.btn_attach_task).performClick();
        TaskNewActivity task = AppHarness.next(TaskNewActivity.class, 5000);
        // The storage permissions are granted before the first tap on the add tile.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GridView grid = (GridView) task.findViewById(R.id.gv_attach);
        for (String path : new String[] {"/sdcard/plans/site.png", "/sdcard/plans/scan.JPG"}) {
            // The add tile sits at the end of attachments. The form starts with only that tile, so
            // the first pick taps index 0 and the second taps index 1.
            int addTile = task.attachments.size() - 1;
            grid.performItemClick(null, addTile, addTile);
            ShadowActivity.IntentForResult pick = shadowOf(task).getNextStartedActivityForResult();
            assertEquals(FileExplorerActivity.class.getName(), pick.intent.getComponent().getClassName());
            // Returns RESULT_OK to the same request intent, with the chosen path in the "path"
            // extra.
            shadowOf(task).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("path", path));
        }
        // Two picked files plus the add tile. The add tile's version of 10 at index 2 shows it
        // stayed last.
        assertEquals(3, task.attachments.size());
        assertEquals("site.png", task.attachments.get(0).key);
        assertEquals(4, task.attachments.get(0).version);
        assertEquals(0, task.attachments.get(1).version);
        assertEquals(10, task.attachments.get(2).version);

        task.findViewById(R.id.tv_cancel).performClick();
        assertTrue(task.isFinishing());
    }
}
