/*
 * Edits the own profile and avatar in InfoActivity and checks the results in several places. These
 * are the server store, the local contact database, packets received by a friend, and the screen
 * after logging out and in. The friend Peer is logged in and made a friend first so it gets the
 * updates. rename drives the name dialog and then the done menu item, which saves the whole form,
 * so the status, sex and birthday set before it are saved with the name. The avatar path fakes the
 * gallery result with a real PNG file and passes the crop screen's result back by hand.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.zalbetia.activity.more.CropImageActivity;
import com.zalbetia.util.AppState;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Edit the own profile in InfoActivity (name, status, sex, birthday picked; a too short name
 * first) and the avatar (gallery pick, CropImageActivity, HTTP upload); a friend gets
 * PRESENCE_NOTIFY. After a new login the birthday shows again.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    /**
     * Each call opens the name dialog, types, confirms and presses done, so it saves every field
     * of the form, not only the name.
     */
    private static void rename(InfoActivity info, String name) {
        info.findViewById(R.id.btn_ed_name).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_name)).setText(name);
        d.findViewById(R.id.btn_positive).performClick();
        shadowOf(info).clickMenuItem(R.id.action_done);
    }

    @Test
    public void editProfileAndAvatar() throws Exception {
        Peer friend = Peer.login(server, "15550008881", "x", "Hank Friend");
        Activity home = AppHarness.loginToHome("5550008888", "ivy8888", "Ivy Edit");
        final Store.User ivy = server.store.byPhone("15550008888");
        server.makeFriends(ivy.id, friend.userId);
        home.findViewById(R.id.btn_edit_info).performClick();
        final InfoActivity info = AppHarness.next(InfoActivity.class, 5000);

        // "I" is too short: only a toast follows, and the stored name stays "Ivy Edit".
        rename(info, "I");
        assertEquals(info.getString(R.string.name_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals("Ivy Edit", ivy.fullname);

        ((EditText) info.findViewById(R.id.et_status)).setText("On holiday");
        ((RadioButton) info.findViewById(R.id.rdb_female)).setChecked(true);
        // The month argument counts from 0, as the assertion below shows: 2 becomes March, so the
        // birthday reads 05/03/1992.
        AppHarness.pickDate(info, R.id.tv_birthday, 1992, 2, 5);
        rename(info, "Ivy Edited");
        AppHarness.idleUntil("saved", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return info.getString(R.string.update_userinfo_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("Ivy Edited", ivy.fullname);
        assertEquals("On holiday", ivy.statusMessage);
        // Checking rdb_female is expected to store sex as 1.
        assertEquals(1, ivy.sex);
        // The store keeps the birthday in milliseconds; it is formatted here in the default time
        // zone to compare the day.
        assertEquals("05/03/1992", new SimpleDateFormat("dd/MM/yyyy").format(new Date(ivy.birthday)));
        // The local contact database must carry the new name too, not only the server.
        assertEquals("Ivy Edited", AppState.dbHelper.getContact(ivy.id).getName());
        // Awaits up to 5 s a packet of this kind addressed to the friend and checks that it
        // carries the new name.
        Map<String, Object> seen = friend.awaitJson(friend.account, 0x0c, 5000);
        assertEquals("Ivy Edited", seen.get("fullname"));

        // the avatar: picked from the gallery, cropped, uploaded
        File photo = new File(info.getCacheDir(), "pick.png");
        // A real 40x30 PNG is written with the JDK's ImageIO, since the tests run on the JVM; the
        // faked gallery result points to this file.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", photo);
        info.findViewById(R.id.v_avatar).performClick();
        info.findViewById(R.id.v_library).performClick();
        // The pick request is only recorded, not served; receiveResult then hands back the file's
        // URI as the gallery's answer.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        CropImageActivity crop = AppHarness.next(CropImageActivity.class, 5000);
        crop.findViewById(R.id.btn_done).performClick();
        // The crop screen's result code and intent are passed to InfoActivity by hand, with the
        // crop screen's own starting intent as the request.
        shadowOf(info).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        AppHarness.idleUntil("avatar uploaded", 15000, new Callable<Boolean>() {
            public Boolean call() {
                // The upload is done once the server store holds a non-empty avatar.
                return ivy.avatar.length() > 0;
            }
        });
        // A second packet of the same kind must reach the friend with a non-empty avatarSmall.
        assertTrue(friend.awaitJson(friend.account, 0x0c, 5000).get("avatarSmall").toString().length() > 0);

        // logged out and in again: the birthday comes back from the server
        home.findViewById(R.id.btn_setting).performClick();
        AppHarness.next(SettingActivity.class, 5000).findViewById(R.id.v_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // Logging out leads back to EnterPhoneActivity; the number is entered again to reach
        // sign-in.
        SigninActivity signin = AppHarness.continueToSignin(AppHarness.next(EnterPhoneActivity.class, 15000), "5550008888");
        ((EditText) signin.findViewById(R.id.et_password)).setText("ivy8888");
        signin.findViewById(R.id.btn_login).performClick();
        AppHarness.next(HomeActivity.class, 15000).findViewById(R.id.btn_edit_info).performClick();
        InfoActivity again = AppHarness.next(InfoActivity.class, 5000);
        // After the new login the birthday is read from the server and shown again as 05/03/1992.
        assertEquals("05/03/1992", ((TextView) again.findViewById(R.id.tv_birthday)).getText().toString());
    }
}
