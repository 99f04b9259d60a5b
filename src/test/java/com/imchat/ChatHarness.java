package com.imchat;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.seldenia.activity.ChatActivity;
import com.seldenia.util.AppState;
import com.zalbetia.util.Utils;

/** Steps of the chat tests: the signed-in user and a friend who is a peer socket client. */
public final class ChatHarness {
    public static Peer peer;
    /** The HomeActivity the sign-in ended on. */
    public static Activity home;
    /** The open chat's lifecycle (pause it while another screen is in front, resume it after). */
    public static org.robolectric.android.controller.ActivityController<ChatActivity> controller;

    private ChatHarness() {
    }

    /** Signs in through the app's screens (AppHarness.loginToHome) as Ann, with a peer as friend; the HomeActivity. */
    public static Activity loginWithFriend(String phone, String peerPhone, String peerName) throws Exception {
        peer = Peer.login(AppHarness.server(), peerPhone, "pw", peerName);
        home = AppHarness.loginToHome(phone, "secret1", "Ann");
        AppHarness.server().makeFriends(AppState.myUserId, peer.userId);
        return home;
    }

    /**
     * Signs in through the app's screens (AppHarness.loginToHome), makes a peer the user's friend,
     * opens the peer's profile as the contact list does and taps its message button; returns the
     * chat once it has resolved the peer.
     */
    public static ChatActivity openChat(String phone, String peerPhone, String peerName) throws Exception {
        loginWithFriend(phone, peerPhone, peerName);
        Activity info = AppHarness.start(com.zalbetia.activity.FriendInfoActivity.class,
                Utils.createFriendInfoIntent(home, peer.userId));
        final View button = info.findViewById(com.imchat.R.id.btn_message);
        AppHarness.idleUntil("friend profile loaded", 15000, new Callable<Boolean>() {
            public Boolean call() {
                button.performClick();
                org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
                Intent i;
                while ((i = app.peekNextStartedActivity()) != null) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(ChatActivity.class.getName())) return true;
                    app.getNextStartedActivity();
                }
                return false;
            }
        });
        Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = org.robolectric.Robolectric.buildActivity(ChatActivity.class, open).setup();
        final ChatActivity chat = controller.get();
        AppHarness.idleUntil("chat peer resolved", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return chat.findViewById(com.imchat.R.id.v_chat_container).getVisibility() == View.VISIBLE;
            }
        });
        return chat;
    }

    /** Waits for the chats tab's only row and opens it, as a tap does; the group chat. */
    public static com.seldenia.activity.ChatGroupActivity openOnlyChat(Activity home) {
        final android.widget.ListView chats = (android.widget.ListView) home.findViewById(com.imchat.R.id.lv_chat);
        AppHarness.idleUntil("group row", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return chats.getCount() == 1;
            }
        });
        chats.getOnItemClickListener().onItemClick(chats, null, 0, 0);
        return AppHarness.next(com.seldenia.activity.ChatGroupActivity.class, 5000);
    }

    /** The peer's next JSON frame with this code on the chat socket, idling the app meanwhile. */
    public static java.util.Map<String, Object> awaitJson(final int code, long ms) {
        final Object[] got = new Object[1];
        AppHarness.idleUntil("peer frame 0x" + Integer.toHexString(code), ms, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                try {
                    got[0] = peer.awaitJson(peer.chat, code, 20);
                } catch (AssertionError e) {
                    return false;
                }
                return true;
            }
        });
        @SuppressWarnings("unchecked") java.util.Map<String, Object> m = (java.util.Map<String, Object>) got[0];
        return m;
    }

    /** Taps the chat's camera button and writes a small photo where the camera was asked to; the camera's intent. */
    public static Intent shootPhoto(Activity chat) throws Exception {
        chat.findViewById(com.imchat.R.id.btn_attach_camera).performClick();
        Intent camera = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new java.io.File(output.getPath()));
        return camera;
    }

    /** The chat's rows as the list shows them (each made by its adapter). */
    public static java.util.List<View> rows(Activity chat) {
        android.widget.ListView list = (android.widget.ListView) chat.findViewById(com.imchat.R.id.lv_message);
        java.util.List<View> out = new java.util.ArrayList<View>();
        if (list.getAdapter() == null) return out;
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getView(i, null, list));
        return out;
    }

    /** The row whose texts contain this text, or null. */
    public static View row(Activity chat, String text) {
        for (View r : rows(chat)) {
            java.util.List<String> t = new java.util.ArrayList<String>();
            collect(r, t);
            if (t.contains(text)) return r;
        }
        return null;
    }

    /** The drawable resource a row's status icon (ticks) was set from. */
    public static int tick(View row) {
        android.widget.ImageView im = (android.widget.ImageView) row.findViewById(com.imchat.R.id.im_status_sent);
        return im.getDrawable() == null ? 0 : Shadows.shadowOf(im.getDrawable()).getCreatedFromResId();
    }

    /** The texts of a view and its children. */
    public static java.util.List<String> texts(View v) {
        java.util.List<String> t = new java.util.ArrayList<String>();
        collect(v, t);
        return t;
    }

    private static void collect(View v, java.util.List<String> out) {
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }
}
