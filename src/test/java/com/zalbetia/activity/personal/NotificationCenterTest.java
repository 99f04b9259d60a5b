/*
 * Checks the push notification settings screen against the StubServer. One flag is turned off on
 * the server before the screen opens, so the switches must reflect the server's values. Turning
 * friend-request pushes off must store false both on the server and in the app's preferences. A
 * friend request sent afterwards must then arrive without any notification being posted.
 */
package com.zalbetia.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.zalbetia.activity.SettingActivity;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;
import com.zalbetia.view.CustomSwitch;

import stubserver.Json;
import stubserver.StubServer;

/** Push settings: the server's current flags shown, a change stored there and obeyed by the app. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void pushSettings() throws Exception {
        final Activity home = AppHarness.loginToHome("912360001", "secret1", "Ann");
        final int me = AppState.myUserId;
        // Set before the screen opens, so the accept switch shows off while the request switch
        // keeps its default of on.
        server.store.user(me).push.put("pushNotiFriendAccepted", false);
        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.btn_setting).performClick();
        AppHarness.next(SettingActivity.class, 5000).findViewById(R.id.v_notify_center).performClick();
        final NotificationCenterActivity center = AppHarness.next(NotificationCenterActivity.class, 5000);

        // the section appears with the server's flags
        AppHarness.idleUntil("current settings", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // v_push becomes visible once the server's settings have arrived.
                return center.findViewById(R.id.v_push).getVisibility() == View.VISIBLE;
            }
        });
        final CustomSwitch request = (CustomSwitch) center.findViewById(R.id.sw_add_friend);
        CustomSwitch accepted = (CustomSwitch) center.findViewById(R.id.sw_accept_friend);
        assertTrue(request.getIsCheck());
        assertFalse(accepted.getIsCheck());

        // friend-request pushes off: stored on the server and in the app's preferences
        request.performClick();
        AppHarness.idleUntil("setting stored on the server", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !server.store.user(me).push.get("pushNotiFriendRequest");
            }
        });
        SharedPreferences prefs = center.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
        // The default of true means this passes only if the preference was written as false.
        assertFalse(prefs.getBoolean("pushNotiFriendRequest", true));

        // so a friend request arrives without a notification
        Peer bob = Peer.login(server, AppHarness.dialCode(home) + "912360002", CommonUtil.md5("pw"), "Bob");
        // Bob sends message 0x3d addressed to the user, with an empty username and content.
        bob.account.send(0x3d, Json.of("to", me, "toUsername", "", "content", ""));
        AppHarness.idleUntil("request stored", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // An unread count above zero shows the request reached the app.
                return AppState.unreadRoomCount > 0;
            }
        });
        NotificationManager nm = (NotificationManager) center.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's NotificationManager keeps every posted notification, so an empty list
        // means none was shown.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
