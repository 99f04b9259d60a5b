/*
 * Checks that a background picked for one group chat is stored for that group alone and is redrawn
 * when the chat gets the picker's result. Ann logs in, Bob makes a group with her, and the chat
 * menu opens BackGroundActivity, where the third entry is picked and confirmed.
 * SeldeNiaUtils.getThemeBase is then read for the group and for Bob's one-to-one chat. The
 * picker's result is handed to the chat by the test itself, after the chat's image view has been
 * cleared.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.Peer;
import com.seldenia.R;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import stubserver.StubServer;

/**
 * From a group chat's menu Ann picks the third background; it is kept for that chat only
 * and the chat shows it when she comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatBackgroundTest {
    /**
     * Set by startServer before the test runs.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void pickBackgroundForOneChat() throws Exception {
        final Activity home = AppHarness.loginToHome("955000001", "secret1", "Ann");
        Peer bob = Peer.login(server, "955000002", "pw", "Bob");
        final int groupId = bob.makeGroup(AppState.myUserId, "Walls");
        final ChatGroupActivity chat = ChatHarness.openOnlyChat(home);
        String standard = "drawable://" + ApiUrls.ChatBackgrounds.resourceIds[0];
        // Before any pick, the group resolves to the first background. In this test the second
        // argument is 3 with a group id and 1 with a user id.
        assertEquals(standard, SeldeNiaUtils.getThemeBase(groupId, 3));

        shadowOf(chat).clickMenuItem(R.id.seldenia_menu_background);
        final BackGroundActivity pick = AppHarness.next(BackGroundActivity.class, 5000);
        AppHarness.idleUntil("backgrounds listed", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the adapter holds one row per background resource.
                return pick.adapter != null && pick.adapter.getCount() == ApiUrls.ChatBackgrounds.resourceIds.length;
            }
        });
        // getView at position 2 builds the row for the third background, and clicking it selects
        // that background.
        pick.adapter.getView(2, null, pick.listView).performClick();
        pick.findViewById(R.id.btn_set_theme).performClick();
        ShadowActivity picked = shadowOf(pick);
        String third = "drawable://" + ApiUrls.ChatBackgrounds.resourceIds[2];
        assertEquals(third, SeldeNiaUtils.getThemeBase(groupId, 3));
        // Bob's one-to-one chat still has the first background, so the pick applied to the group
        // only.
        assertEquals(standard, SeldeNiaUtils.getThemeBase(bob.userId, 1));

        // Back in the chat, the picked background is loaded again into its (cleared) view.
        final android.widget.ImageView wall = (android.widget.ImageView) chat.findViewById(R.id.im_background);
        // Clearing the image first lets the wait below tell whether the chat loaded the background
        // again.
        wall.setImageDrawable(null);
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        // The chat's pending request is answered with the picker's own result code and intent.
        shadowOf(chat).receiveResult(request.intent, picked.getResultCode(), picked.getResultIntent());
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        AppHarness.idleUntil("chat shows the third background", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return wall.getDrawable() != null;
            }
        });
    }
}
