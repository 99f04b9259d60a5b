package com.seldenia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import android.Manifest;
import android.database.DatabaseUtils;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.R;
import com.seldenia.activity.ChatActivity;
import com.seldenia.activity.ChatGroupActivity;
import com.seldenia.activity.ChatGroupActivity2;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.VoicePlayer;

import stubserver.Json;

/**
 * Voice messages in the one-to-one chat (VoiceRecordFragment2): a recording under two
 * seconds is refused; a longer one is uploaded to the server's HTTP and sent (the peer gets a
 * voice file message), shown as a voice row that plays on a tap; the peer's voice message is
 * stored as a received voice message. In a group chat a failed voice message resent from its
 * row is stored once, and a recording made in the group chat (VoiceRecordFragment3) is sent to
 * the group; one made in a broadcast list chat (VoiceRecordFragment) is sent to the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceMessageTest.Microphone.class)
public class VoiceMessageTest {

    /** The microphone: what the recorder writes into its output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            super.start();
            try {
                FileOutputStream out = new FileOutputStream(getOutputPath());
                out.write(new byte[2048]);
                out.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    /** Records until the recorder's own clock passed ms, stops, and taps done. */
    private static void record(final android.support.v4.app.FragmentActivity chat, final int ms) throws Exception {
        final Object recorder = chat.getSupportFragmentManager().findFragmentById(R.id.v_voice); // VoiceRecordFragment, 2 or 3
        final View control = chat.findViewById(R.id.im_control);
        control.performClick();
        AppHarness.idleUntil("recording", ms + 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return recorder.getClass().getField("elapsedMillis").getInt(recorder) >= ms;
            }
        });
        control.performClick();
        chat.findViewById(R.id.btn_done).performClick();
    }

    @Test
    public void recordSendPlayReceive() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        final ChatActivity chat = ChatHarness.openChat("5550005501", "15550005502", "Bob");
        chat.findViewById(R.id.btn_voice).performClick();
        AppHarness.idleUntil("recorder", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return chat.findViewById(R.id.im_control) != null;
            }
        });

        record(chat, 0);
        assertEquals(chat.getString(R.string.seldenia_audio_too_short), ShadowToast.getTextOfLatestToast());
        chat.findViewById(R.id.btn_cancel).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();

        record(chat, 2000);
        Map<String, Object> got = ChatHarness.awaitJson(0x79, 15000);
        assertEquals(2, Json.i(got, "type", 0));
        String url = (String) got.get("url");
        assertEquals(2048, AppHarness.server().store.files.get(url.substring(url.indexOf("/files/") + 7)).length);
        String content = null;
        for (IMMessage m : AppState.dbHelper.loadChatMessages(ChatHarness.peer.userId, 1)) if (m.msgType == 7) content = m.content;
        final String shown = content;
        AppHarness.idleUntil("voice row", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return ChatHarness.row(chat, shown) != null;
            }
        });
        ChatHarness.row(chat, shown).findViewById(R.id.v_content).performClick();
        assertTrue(VoicePlayer.playingMessage != null && VoicePlayer.playingMessage.starred);
        ChatHarness.row(chat, shown).findViewById(R.id.v_content).performClick(); // a second tap stops it

        // the peer's voice message
        ChatHarness.peer.chat.send(0x79, Json.of("to", AppState.myUserId, "id", 970, "type", 2, "url", url, "fileLength", 2,
                "duration", 3, "fileName", "v.aac", "msgSenderId", ChatHarness.peer.userId));
        AppHarness.idleUntil("voice stored", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (IMMessage m : AppState.dbHelper.loadChatMessages(ChatHarness.peer.userId, 1))
                    if (m.msgType == 12 && m.chatType == 970) return ChatHarness.row(chat, "00:03") != null;
                return false;
            }
        });
        // a tap plays it from its URL
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatHarness.row(chat, "00:03").findViewById(R.id.v_content).performClick();
        AppHarness.idleUntil("voice playing", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return AppState.mediaPlayer != null && shadowOf(AppState.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED;
            }
        });
        assertEquals(DataSource.toDataSource(url), shadowOf(AppState.mediaPlayer).getDataSource());

        // in a group Bob made, Ann's failed voice message (stored as VoiceRecordFragment3 stores
        // it) is resent from its row: the messages table then holds one row for it
        final int groupId = ChatHarness.peer.makeGroup(AppState.myUserId, "Band");
        AppHarness.idleUntil("group stored", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return AppState.daoHelper.getGroup(groupId) != null;
            }
        });
        java.io.File voiceFile = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "g.aac");
        FileOutputStream out = new FileOutputStream(voiceFile);
        out.write(new byte[2048]);
        out.close();
        IMMessage failed = new IMMessage(AppState.myUserId, groupId, "00:02", "20250101120000", 7, 3);
        failed.duration = -3;
        failed.thumbnail = voiceFile.getPath();
        failed.progress = 3;
        failed.width = AppState.myUserId;
        AppState.dbHelper.insertMessage(failed);
        final ChatGroupActivity group = AppHarness.start(ChatGroupActivity.class, SeldeNiaUtils.chatGroupIntent(chat, groupId, 0));
        AppHarness.idleUntil("group loaded with the failed voice row", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return "Band".equals(String.valueOf(group.getSupportActionBar().getTitle())) && ChatHarness.row(group, "00:02") != null;
            }
        });
        ChatHarness.row(group, "00:02").findViewById(R.id.btn_resend).performClick();
        final java.util.concurrent.CountDownLatch saved = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() { // runs after the resend's save task
            public void run() {
                saved.countDown();
            }
        });
        Map<String, Object> resent = ChatHarness.awaitJson(0x92, 15000);
        assertEquals(2, Json.i(resent, "type", 0));
        AppHarness.idleUntil("resent voice saved", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return saved.getCount() == 0;
            }
        });
        assertEquals(1, DatabaseUtils.queryNumEntries(AppState.dbHelper.writableDb, "messages", "msg_id = ? AND type = 7",
                new String[] {String.valueOf(Json.i(resent, "msgId", 0))}));

        // a recording in the group chat (VoiceRecordFragment3) reaches Bob as a group voice message
        group.findViewById(R.id.btn_attach_voice).performClick(); // the group opens it from the attach panel
        AppHarness.idleUntil("group recorder", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return group.findViewById(R.id.im_control) != null;
            }
        });
        record(group, 2000);
        Map<String, Object> recorded = ChatHarness.awaitJson(0x92, 15000);
        assertEquals(2, Json.i(recorded, "type", 0));
        assertTrue(Json.i(recorded, "msgId", 0) != Json.i(resent, "msgId", 0)); // not the resend again

        // a recording in a broadcast list chat (VoiceRecordFragment) reaches Bob as a broadcast voice message
        final stubserver.Store.Broadcast list;
        synchronized (AppHarness.server().store) {
            list = AppHarness.server().store.newBroadcast(AppState.myUserId, "Family");
            list.members.add(ChatHarness.peer.userId);
            AppHarness.server().store.user(AppState.myUserId).chat.close(); // the new login syncs the list
        }
        AppHarness.idleUntil("broadcast list synced", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return AppState.daoHelper.getBroadcast(list.id) != null;
            }
        });
        final ChatGroupActivity2 broadcast = AppHarness.start(ChatGroupActivity2.class,
                new android.content.Intent(chat, ChatGroupActivity2.class).putExtra("userId", list.id).putExtra("mode", 3));
        broadcast.findViewById(R.id.btn_attach_voice).performClick();
        AppHarness.idleUntil("broadcast recorder", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return broadcast.findViewById(R.id.im_control) != null;
            }
        });
        record(broadcast, 2000);
        Map<String, Object> listed = ChatHarness.awaitJson(0x9b, 15000);
        assertEquals(list.id, Json.i(listed, "broadcast", 0));
        assertEquals(2, Json.i(listed, "type", 0));
    }
}
