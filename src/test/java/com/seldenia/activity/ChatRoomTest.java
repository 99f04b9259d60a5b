/*
 * Exercises chat rooms end to end, with Ann in the app and Bob as a peer on the stub server. Two
 * rooms are registered once before the test. Bob enters room 1 first, so Ann's join, her message,
 * his reply and her leaving all pass through him. The room list is in CallHistoryActivity, which
 * the test starts directly. Tapping a row opens ChatRoomActivity, whose menu leads to
 * RoomMembersActivity and to the leave confirmation. Each step on the wire is checked by awaiting
 * Bob's next frame of a given code and reading its userId.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.seldenia.R;
import com.seldenia.util.AppState;

import stubserver.Json;
import stubserver.StubServer;

/**
 * Rooms: the two rooms the test adds listed (nothing in the app opens that screen, so the test
 * does), joining the Lobby Bob is in, messages both ways, the members screen, leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    /**
     * Set by startServer before the test runs.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
        // Room id 1 is the one Bob and the test's frames use below.
        server.addRoom(1, "Lobby", "Everyone is welcome");
        server.addRoom(2, "Music", "Songs and bands");
    }

    @Test
    public void joinTalkAndLeaveRoom() throws Exception {
        AppHarness.loginToHome("988000001", "secret1", "Ann");
        final Peer bob = Peer.login(server, "988000002", "pw", "Bob");
        bob.chat.send(0x10, Json.of("room", 1));
        // Blocks until Bob receives a 0x16 frame, so his join is handled before Ann's begins.
        bob.await(bob.chat, 0x16, 5000);

        final CallHistoryActivity rooms = AppHarness.start(CallHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallHistoryActivity.class));
        final ListView list = (ListView) rooms.findViewById(R.id.lv_list_room);
        AppHarness.idleUntil("two rooms listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Exactly the two rooms added in startServer must be listed.
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        // The listener is called directly for row 0. Bob's next 0x10 frame carrying Ann's userId
        // shows that she joined his room.
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        final ChatRoomActivity room = AppHarness.next(ChatRoomActivity.class, 5000);
        assertEquals(AppState.myUserId, Json.i(bob.awaitJson(bob.chat, 0x10, 10000), "userId", 0));

        ((EditText) room.findViewById(R.id.et_chat)).setText("hello room");
        room.findViewById(R.id.btn_send).performClick();
        Map<String, Object> got = bob.awaitJson(bob.chat, 0x15, 10000);
        assertEquals(AppState.myUserId, Json.i(got, "userId", 0));
        // The whole frame is the failure message, so a mismatch shows what Bob actually got.
        assertTrue(got.toString(), got.toString().contains("hello room"));

        // Bob posts to room 1 with tmpId and msgId 3.
        bob.chat.send(0x14, Json.of("room", 1, "tmpId", 3, "message", Json.of("text", "hi Ann", "type", 0, "msgId", 3)));
        AppHarness.idleUntil("Bob's room message", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The reply counts as shown once its text appears in the room screen's text views.
                return AppHarness.texts(room).toString().contains("hi Ann");
            }
        });

        shadowOf(room).clickMenuItem(R.id.seldenia_menu_room_member);
        final RoomMembersActivity members = AppHarness.next(RoomMembersActivity.class, 5000);
        AppHarness.idleUntil("both members listed", 5000, new Callable<Boolean>() {
            public Boolean call() {
                String t = AppHarness.texts(members).toString();
                // Both names must be listed, the joiner's as well as the member who was there
                // first.
                return t.contains("Bob") && t.contains("Ann");
            }
        });

        shadowOf(room).clickMenuItem(R.id.seldenia_menu_leave_room);
        // Confirms the leave in the dialog the menu item opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // Leaving reaches Bob as a 0x11 frame with Ann's user id.
        assertEquals(AppState.myUserId, Json.i(bob.awaitJson(bob.chat, 0x11, 10000), "userId", 0));
    }
}
