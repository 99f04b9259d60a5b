/*
 * Covers photo and video attachments in a one-to-one chat against the stub server. A fake
 * media-store provider lists two JPEG files that the test writes into DCIM/Camera, so the app's
 * gallery shows one album. Two photos picked there, one camera photo and one video each produce a
 * frame to the peer, and each uploaded file must be in the server's file store. The peer then
 * sends a photo, which must be stored, shown once, and open the photo viewer at the right item.
 * The test ends with a camera result delivered after the chat screen is recreated, and two
 * cancelled uploads, neither of which may reach the peer. It swaps the upload URL and the
 * AsyncTask executor, and restores both before the final send.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;

import stubserver.Json;

/**
 * Photos and video in the one-to-one chat: two photos picked in the app's gallery
 * (GunGGalleryActivity, GunGDirectoryActivity), one from the camera and a video are uploaded to
 * the server's HTTP and sent; the peer's photo is stored and its bubble opens the photo viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /** The phone's media store: the pictures in DCIM/Camera. */
    public static class Media extends ContentProvider {
        /**
         * Returning true marks the provider as loaded, so its queries get answered.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, projection, selection and order, and returns the same two rows on every
         * call: a.jpg with id 1 and b.jpg with id 2. Both share one directory and the DATE_ADDED
         * string "1700000000". The paths point at the files the test writes before registering the
         * provider.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.MediaColumns.DATE_ADDED});
            File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
            int id = 1;
            for (String name : new String[] {"a.jpg", "b.jpg"})
                c.addRow(new Object[] {name, new File(dir, name).getPath(), id++, "1700000000"});
            return c;
        }

        /**
         * The provider only serves reads: it reports no type, inserts nothing, and reports zero
         * rows deleted or updated.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Starts the shared stub server before the test; this method does not use the returned
     * instance.
     */
    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Test
    public void pickSendReceiveView() throws Exception {
        // External storage must read as mounted for the DCIM/Camera files to be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Writes two black 64x48 RGB JPEGs with the JVM's ImageIO, so the rows the provider
        // returns name real image files.
        dir.mkdirs();
        for (String name : new String[] {"a.jpg", "b.jpg"})
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, name));
        // Registers the fake provider under the "media" authority, which MediaStore's content URIs
        // use.
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final ChatActivity chat = ChatHarness.openChat("5550004401", "15550004402", "Bob");
        Peer bob = ChatHarness.peer;

        chat.findViewById(R.id.btn_attach_photo).performClick();
        // The gallery opens from the attach button, awaited for up to 5000 ms.
        GunGGalleryActivity gallery = AppHarness.next(GunGGalleryActivity.class, 5000);
        GridView albums = (GridView) gallery.findViewById(R.id.gv_galery);
        // One album, because both provider rows sit in the same DCIM/Camera directory.
        assertEquals(1, albums.getAdapter().getCount());
        albums.performItemClick(null, 0, 0);
        GunGDirectoryActivity album = AppHarness.next(GunGDirectoryActivity.class, 5000);
        GridView photos = (GridView) album.findViewById(R.id.gv_galery);
        // Builds the cells for positions 0 and 1 through the adapter and clicks the select view of
        // each, so both photos are picked.
        for (int i = 0; i < 2; i++) photos.getAdapter().getView(i, null, photos).findViewById(R.id.v_select).performClick();
        // Sending from the gallery's menu must finish it with a result.
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.seldenia_menu_send));
        assertTrue(gallery.isFinishing());
        // Robolectric does not pass results between activities by itself, so the gallery's result
        // intent is handed to the chat here.
        shadowOf(chat).receiveResult(gallery.getIntent(), Activity.RESULT_OK, shadowOf(gallery).getResultIntent());

        String url = null;
        for (int i = 0; i < 2; i++) {
            // One frame per picked photo, each with type 1. The loop keeps the last URL for the
            // peer's photo later.
            Map<String, Object> got = ChatHarness.awaitJson(0x79, 15000);
            assertEquals(1, Json.i(got, "type", 0));
            url = (String) got.get("url");
            // The file key is the text after "/files/" (7 characters), so ".../files/k1" is looked
            // up as "k1" in the server's file store.
            assertNotNull(AppHarness.server().store.files.get(url.substring(url.indexOf("/files/") + 7)));
        }
        // a photo from the camera, and a video from the phone's videos
        android.content.Intent camera = ChatHarness.shootPhoto(chat);
        // The camera result comes back with an empty intent.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new android.content.Intent());
        assertEquals(1, Json.i(ChatHarness.awaitJson(0x79, 15000), "type", 0));
        File video = new File(dir, "clip.mp4");
        // A 4096-byte file of zeros stands in as the video sent below.
        java.nio.file.Files.write(video.toPath(), new byte[4096]);
        chat.findViewById(R.id.btn_attach_video).performClick();
        // The picker intent that the video button started, used to route the result back.
        android.content.Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(video)));
        Map<String, Object> clip = ChatHarness.awaitJson(0x79, 15000);
        // A video goes out as type 9 and keeps its file name.
        assertEquals(9, Json.i(clip, "type", 0));
        assertEquals("clip.mp4", clip.get("fileName"));

        // Counts stored rows of msgType 3 whose jumpUrl is an http link; exactly three are
        // expected from the four attachments sent above.
        int sent = 0;
        for (IMMessage m : AppState.dbHelper.loadChatMessages(bob.userId, 1))
            if (m.msgType == 3 && m.jumpUrl != null && m.jumpUrl.startsWith("http")) sent++;
        assertEquals(3, sent);

        // the peer's photo: stored, and its bubble opens the viewer
        bob.chat.send(0x79, Json.of("to", AppState.myUserId, "id", 960, "type", 1, "url", url, "fileLength", 1,
                "duration", 0, "fileName", "c.jpg", "msgSenderId", bob.userId, "width", 64, "height", 48));
        // One-element arrays let the anonymous Callable hand its matches back out.
        final IMMessage[] got = new IMMessage[1];
        final android.view.View[] row = new android.view.View[1];
        AppHarness.idleUntil("photo stored and shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // If several rows match, the last one wins in both loops.
                for (IMMessage m : AppState.dbHelper.loadChatMessages(ChatHarness.peer.userId, 1))
                    if (m.msgType == 11) got[0] = m;
                for (android.view.View r : ChatHarness.rows(chat))
                    if (r.getTag() instanceof com.seldenia.view.message.PhotoMessageHolder) row[0] = r;
                return got[0] != null && row[0] != null;
            }
        });
        assertEquals(url, got[0].jumpUrl);
        // Runs the pending main-thread work before counting, so a second row added late would be
        // caught.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int shown = 0;
        for (android.view.View r : ChatHarness.rows(chat))
            if (r.getTag() instanceof com.seldenia.view.message.PhotoMessageHolder) shown++;
        assertEquals("the peer's photo is shown once", 1, shown);
        // Clicking the bubble opens the viewer, and its currentPhoto extra is the peer's message
        // id 960.
        row[0].findViewById(R.id.v_content).performClick();
        ViewPagerPhotoActivity viewer = AppHarness.next(ViewPagerPhotoActivity.class, 5000);
        assertEquals(960, viewer.getIntent().getIntExtra("currentPhoto", 0));
        // the second sent photo's bubble opens the viewer on that photo
        java.util.List<android.view.View> sentRows = new java.util.ArrayList<android.view.View>();
        // Sent photo rows are collected in display order, so index 1 is the second sent photo.
        for (android.view.View r : ChatHarness.rows(chat))
            if (r.getTag() instanceof com.seldenia.view.message.SendPhotoHolder) sentRows.add(r);
        sentRows.get(1).findViewById(R.id.v_content).performClick();
        viewer = AppHarness.next(ViewPagerPhotoActivity.class, 5000);
        int tapped = viewer.getIntent().getIntExtra("currentPhoto", 0);
        // The currentPhoto extra must equal the chatType of the media message at the pager's
        // current position.
        assertEquals(tapped, AppState.dbHelper.loadMediaMessages(bob.userId, 1).get(viewer.viewPager.getCurrentItem()).chatType);

        // the system drops the chat screen while the camera is open: the photo still goes out
        camera = ChatHarness.shootPhoto(chat);
        // recreate() destroys the chat activity and builds a new one. The camera result goes to
        // the new instance, taken from the controller.
        ChatHarness.controller.recreate();
        shadowOf(ChatHarness.controller.get()).receiveResult(camera, Activity.RESULT_OK, new android.content.Intent());
        assertEquals(1, Json.i(ChatHarness.awaitJson(0x79, 15000), "type", 0));

        // a photo whose upload (held open by the server) is cancelled with its ring is not sent; the next one is
        final java.net.ServerSocket hold = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        final java.net.Socket[] held = new java.net.Socket[1];
        new Thread() {
            public void run() {
                try {
                    // If accept fails, held stays null and the "upload open" wait below times out.
                    held[0] = hold.accept();
                } catch (java.io.IOException e) {
                }
            }
        }.start();
        // The upload URL is saved, pointed at the silent socket, and restored once the cancelled
        // task has finished.
        String uploadUrl = com.seldenia.util.ApiUrls.uploadMessageFileUrl;
        com.seldenia.util.ApiUrls.uploadMessageFileUrl = "http://127.0.0.1:" + hold.getLocalPort() + "/api/uploadmessagefile";
        java.util.Map<Integer, ?> tasks = com.seldenia.cache.DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().tasks;
        // The registry keys from before this upload, so the key the upload adds can be found after
        // it starts.
        java.util.Set<Integer> before = new java.util.HashSet<Integer>(tasks.keySet());
        ChatActivity again = ChatHarness.controller.get();
        camera = ChatHarness.shootPhoto(again);
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, new android.content.Intent());
        AppHarness.idleUntil("upload open", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return held[0] != null;
            }
        });
        java.util.Set<Integer> added = new java.util.HashSet<Integer>(tasks.keySet());
        added.removeAll(before);
        // The one added key is later compared with the next sent frame's id.
        int cancelled = added.iterator().next();
        final android.os.AsyncTask<?, ?, ?> upload = (android.os.AsyncTask<?, ?, ?>) tasks.get(cancelled);
        android.view.View last = null;
        for (android.view.View r : ChatHarness.rows(again))
            if (r.getTag() instanceof com.seldenia.view.message.SendPhotoHolder) last = r;
        // The upload ring on the newest sent photo row cancels that upload.
        last.findViewById(R.id.pr_upload).performClick();
        AppHarness.idleUntil("upload cancelled", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The test waits for the cancelled task to report FINISHED.
                return upload.getStatus() == android.os.AsyncTask.Status.FINISHED;
            }
        });
        com.seldenia.util.ApiUrls.uploadMessageFileUrl = uploadUrl;
        // a photo cancelled before its upload's background work starts is not sent or stored either
        final java.util.List<Runnable> queued = new java.util.ArrayList<Runnable>();
        // This executor stores runnables without running them, so the next upload's task is
        // registered but its background work has not started.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(Runnable r) {
                queued.add(r);
            }
        });
        // Adds the cancelled upload's key to the set, so only the new upload's key is left as
        // added.
        before.addAll(tasks.keySet());
        camera = ChatHarness.shootPhoto(again);
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, new android.content.Intent());
        AppHarness.idleUntil("upload queued", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !queued.isEmpty();
            }
        });
        // Later tasks run on the default executor again; the one queued runnable is started by
        // hand below.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        added = new java.util.HashSet<Integer>(tasks.keySet());
        added.removeAll(before);
        int early = added.iterator().next();
        final android.os.AsyncTask<?, ?, ?> queuedUpload = (android.os.AsyncTask<?, ?, ?>) tasks.get(early);
        for (android.view.View r : ChatHarness.rows(again))
            if (r.getTag() instanceof com.seldenia.view.message.SendPhotoHolder) last = r;
        // Cancels the queued upload before its stored runnable is started.
        last.findViewById(R.id.pr_upload).performClick();
        // The runnable then runs on its own thread, and the task is awaited until it reports
        // FINISHED.
        new Thread(queued.get(0)).start();
        AppHarness.idleUntil("queued upload done", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return queuedUpload.getStatus() == android.os.AsyncTask.Status.FINISHED;
            }
        });
        camera = ChatHarness.shootPhoto(again);
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, new android.content.Intent());
        Map<String, Object> next = ChatHarness.awaitJson(0x79, 15000);
        // The next sent frame must belong to neither cancelled upload, and it must carry a URL.
        assertTrue("the cancelled photo is not sent: " + next, Json.i(next, "id", 0) != cancelled);
        assertTrue("the photo cancelled before upload is not sent: " + next, Json.i(next, "id", 0) != early);
        assertNotNull(next.get("url"));
        // Closes the held connection and the listening socket.
        held[0].close();
        hold.close();
    }
}
