/*
 * Drives the chat screen's drawing attachment under Robolectric, against the stub server. The chat
 * screen is opened once, and each drawing screen is taken from the harness and driven with clicks
 * or synthetic touches. Its result is then handed back to the chat screen through receiveResult,
 * as the system would do when the drawing screen finishes. Outcomes are checked in the app
 * database, the media store, the JSON frames the peer receives and the stub server's file store.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.R;
import com.seldenia.extralibs.draw.SavedDrawing;
import com.seldenia.util.AppState;

import stubserver.Json;

/**
 * Doodles in the one-to-one chat: a drawing left by the home button sends nothing; two
 * drawings made in GunDrawActivity are saved and sent as photos (uploaded to the server's HTTP,
 * the peer gets their URLs); a drawing left after a camera photo leaves the photo's files.
 */
@RunWith(RobolectricTestRunner.class)
public class DoodleTest {

    @BeforeClass
    public static void startServer() {
        // Called only for its side effect, so the server exists before the chat is opened; the
        // returned server is not kept.
        AppHarness.server();
    }

    @Test
    public void drawTwiceAndSend() throws Exception {
        // Saving a drawing writes to external storage, so the storage is reported mounted and the
        // write permission is granted up front.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = ChatHarness.openChat("5550008801", "15550008802", "Bob");
        // a drawing left by the home button sends nothing
        chat.findViewById(R.id.btn_attach_draw).performClick();
        GunDrawActivity left = AppHarness.next(GunDrawActivity.class, 5000);
        left.findViewById(R.id.btn_home).performClick();
        // The home-button exit returns whatever result code the drawing screen set, with null
        // data, exactly as the system would pass it back.
        shadowOf(chat).receiveResult(left.getIntent(), shadowOf(left).getResultCode(), null);
        // The peer's stored message list must still be empty, because leaving the drawing screen
        // with home must store nothing.
        assertEquals(0, AppState.dbHelper.loadChatMessages(ChatHarness.peer.userId, 1).size());

        // Two passes; n moves the stroke's end x from 40 to 50 so the two drawings differ.
        for (int n = 0; n < 2; n++) {
            chat.findViewById(R.id.btn_attach_draw).performClick();
            final GunDrawActivity draw = AppHarness.next(GunDrawActivity.class, 5000);
            // The canvas may appear after the activity itself, so the test idles up to 5000 ms
            // until the view is found.
            AppHarness.idleUntil("canvas", 5000, new Callable<Boolean>() {
                public Boolean call() {
                    return draw.findViewById(R.id.drawing) != null;
                }
            });
            View canvas = draw.findViewById(R.id.drawing);
            // All three events share downTime t, with event times t, t+10 and t+20, forming one
            // stroke from (10,10) to (40+10n, 30).
            long t = SystemClock.uptimeMillis();
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40 + n * 10, 30, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40 + n * 10, 30, 0));
            draw.findViewById(R.id.btn_send).performClick();
            assertTrue(draw.isFinishing());
            SavedDrawing saved = (SavedDrawing) shadowOf(draw).getResultIntent().getSerializableExtra("image");
            // The saved file's path doubles as the assertion message, so a failure shows which
            // file was empty.
            assertTrue(saved.filePath, new java.io.File(saved.filePath).length() > 0);
            // registered in the host's own media store
            android.database.Cursor media = draw.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            // The count is cumulative: one image after the first pass, two after the second.
            assertEquals(n + 1, media.getCount());
            media.close();
            // RESULT_OK and the drawing's result intent are passed explicitly, which takes the
            // chat screen down its send path.
            shadowOf(chat).receiveResult(draw.getIntent(), Activity.RESULT_OK, shadowOf(draw).getResultIntent());
            // Waits up to 15000 ms for a 0x79 frame to reach the peer; its type field must be 1.
            Map<String, Object> got = ChatHarness.awaitJson(0x79, 15000);
            assertEquals(1, Json.i(got, "type", 0));
            String url = (String) got.get("url");
            // The key in the server's file map is whatever follows "/files/" (7 characters): for
            // example, ".../files/abc" gives "abc".
            assertTrue(AppHarness.server().store.files.get(url.substring(url.indexOf("/files/") + 7)).length > 0);
        }

        // a photo from the camera, then a drawing left by the home button: the photo stays
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        android.content.Intent camera = ChatHarness.shootPhoto(chat);
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new android.content.Intent());
        assertEquals(1, Json.i(ChatHarness.awaitJson(0x79, 15000), "type", 0));
        // Lists every file in the directory that holds the camera's output file; after the photo
        // is sent, exactly two files must be there.
        java.io.File[] photos = new java.io.File(output.getPath()).getParentFile().listFiles();
        assertEquals(2, photos.length);
        chat.findViewById(R.id.btn_attach_draw).performClick();
        left = AppHarness.next(GunDrawActivity.class, 5000);
        left.findViewById(R.id.btn_home).performClick();
        shadowOf(chat).receiveResult(left.getIntent(), shadowOf(left).getResultCode(), null);
        // Every file listed before the drawing was opened must still exist once the drawing is
        // left with home.
        for (java.io.File photo : photos) assertTrue(photo.getPath(), photo.exists());
    }
}
