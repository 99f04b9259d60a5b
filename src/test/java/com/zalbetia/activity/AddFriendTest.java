/*
 * Exercises two contact pickers opened from the Contacts fragment's menu, calling
 * onOptionsItemSelected directly with a RoboMenuItem. A fake phone book with two entries feeds the
 * SMS invite picker. There, searching toggles the no-result label, choosing a row updates the
 * counter, and confirming starts an ACTION_VIEW sms intent for the chosen number. A friend created
 * only on the server then appears in the new-chat picker, and choosing him starts a chat activity
 * and finishes the picker.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.PhoneBook;
import com.imchat.R;
import com.zalbetia.activity.more.ChooseMultiContactDeviceActivity;
import com.zalbetia.activity.more.ChooseOneContactChatActivity;
import com.zalbetia.contacts.ContactsFragment;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;

import stubserver.StubServer;

/** The contacts menu opens Add friend; invite a phone-book contact by SMS; pick a friend to chat with. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void inviteAndPick() throws Exception {
        // The phone book and the READ_CONTACTS grant are in place before login, so the
        // device-contacts picker can read both entries.
        PhoneBook.install("Zoe Mobile", "0912352009", "Yan Mobile", "0912352008");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity home = AppHarness.loginToHome("912352001", "secret1", "Ann");
        int bob = server.createUser(AppHarness.dialCode(home) + "912352002", CommonUtil.md5("pw"), "Bob Peer");
        // The friendship exists only in the stub server; the new-chat picker must still list him
        // after a search.
        server.makeFriends(AppState.myUserId, bob);
        ContactsFragment contacts = AppHarness.fragment(home, ContactsFragment.class);

        contacts.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_friend));
        AddFriendActivity add = AppHarness.next(AddFriendActivity.class, 5000);
        add.findViewById(R.id.v_invite_sms).performClick();
        final ChooseMultiContactDeviceActivity invite = AppHarness.next(ChooseMultiContactDeviceActivity.class, 5000);
        final ListView phones = (ListView) invite.findViewById(R.id.contacts);
        AppHarness.idleUntil("phone book listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is set asynchronously, so the wait is for both its presence and both
                // phone-book entries.
                return phones.getAdapter() != null && phones.getAdapter().getCount() == 2;
            }
        });
        ((EditText) invite.findViewById(R.id.et_search)).setText("qqq");
        // "qqq" matches neither name, so the label shows; "zoe" matches one entry and hides it,
        // leaving that match at row 0 for the click below.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.tv_no_result).getVisibility());
        ((EditText) invite.findViewById(R.id.et_search)).setText("zoe");
        assertEquals(View.GONE, invite.findViewById(R.id.tv_no_result).getVisibility());
        phones.performItemClick(AppHarness.row(phones, 0), 0, 0);
        // The counter reads chosen/limit: one row chosen gives "1/20".
        assertEquals("1/20", ((TextView) invite.findViewById(R.id.tv_num_selected)).getText().toString());
        invite.findViewById(R.id.btn_menu_right).performClick();
        // The right menu button only opens a confirmation dialog; its positive button is what
        // starts the SMS intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The data is "sms:" followed by each chosen number and a semicolon; with one pick that is
        // "sms:0912352009;".
        assertEquals("sms:0912352009;", sms.getData().toString());

        contacts.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_chat));
        final ChooseOneContactChatActivity pick = AppHarness.next(ChooseOneContactChatActivity.class, 5000);
        final ListView list = (ListView) pick.findViewById(R.id.contacts);
        ((EditText) pick.findViewById(R.id.et_search)).setText("nobody");
        assertEquals(View.VISIBLE, pick.findViewById(R.id.tv_no_result).getVisibility());
        ((EditText) pick.findViewById(R.id.et_search)).setText("bob");
        // Only the server-side friend matches "bob", so one row remains.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(AppHarness.row(list, 0), 0, 0);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class name is also the failure message, so a wrong target shows in the report; only
        // the suffix is checked.
        assertTrue(chat.getComponent().getClassName(), chat.getComponent().getClassName().endsWith("ChatActivity"));
        assertTrue(pick.isFinishing());
    }
}
