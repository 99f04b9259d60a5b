/*
 * Runs a full block and unblock cycle against the shared stub server. The test logs in, makes one
 * server-side friend, opens his profile from the contact list and turns on the block switch
 * through a confirmation dialog; each change is checked both on the switch and in the server
 * store's blocked set. It then unblocks him from the blocked list reached through settings, blocks
 * a phone-book user who is not a friend, and finally checks the blocked list when one account is
 * blocked both ways. The steps must run in this order, because each one relies on the server
 * store, activities and lists left by the step before.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;
import java.util.concurrent.Callable;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.imchat.AppHarness;
import com.imchat.PhoneBook;
import com.imchat.R;
import com.seldenia.SeldeNiaSdk;
import com.zalbetia.adapter.ContactSelectAdapter;
import com.zalbetia.contacts.ContactsFragment;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.Utils;
import com.zalbetia.util2.CommonUtil;
import com.zalbetia.view.CustomSwitch;

import stubserver.StubServer;

/**
 * Block a friend with the switch on his profile; the blocked list shows him; unblock him there.
 * The switch also shows for a phone-book user who isn't a friend and whom the chat part doesn't know.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendBlockTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void blockAndUnblock() throws Exception {
        // The device contact is installed before any screen reads the phone book, so the
        // phone-book tab later has exactly this one entry.
        PhoneBook.install("Carl Mobile", "0912345003");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The dial code of the default locale's country with its first character dropped; carl's
        // server phone is this code followed by the device number without its leading zero, and
        // the test later expects the phone-book row to resolve to carl's id.
        String code = Utils.findCountryByCode(Locale.getDefault().getCountry(), RuntimeEnvironment.getApplication()).getDialCode().substring(1);
        final int carl = server.createUser(code + "912345003", CommonUtil.md5("pw"), "Carl Peer");
        Activity home = AppHarness.loginToHome("912345001", "secret1", "Ann");
        final int me = AppState.myUserId;
        // bob is created and befriended only after login, so the contact list must pick him up
        // while the home screen is already running.
        final int bob = server.createUser(AppHarness.dialCode(home) + "912345002", CommonUtil.md5("pw"), "Bob Peer");
        server.makeFriends(me, bob);

        final ListView list = (ListView) AppHarness.fragment(home, ContactsFragment.class).getView().findViewById(R.id.lv_contacts);
        AppHarness.idleUntil("Bob listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Header views count as adapter items, so subtracting them leaves the data rows;
                // exactly one means bob alone.
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == 1;
            }
        });
        // ListView positions include the headers, so data row 0 sits at position
        // getHeaderViewsCount().
        list.performItemClick(AppHarness.row(list, 0), list.getHeaderViewsCount(), 0);
        FriendInfoActivity info = AppHarness.next(FriendInfoActivity.class, 5000);
        final CustomSwitch block = (CustomSwitch) info.findViewById(R.id.btn_block);
        // The switch is shown and enabled only once the profile has its block state, so clicking
        // it before this wait would race the lookup.
        AppHarness.idleUntil("block state known", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return block.getVisibility() == View.VISIBLE && block.isEnabled();
            }
        });
        // block states of someone else leave Bob's alone
        BroadcastSender.sendViewBlockUser(1, carl, 3);
        // Each of these calls is about carl, not bob. Idling the main looper makes the receivers
        // run before the assertion that bob's switch is still off.
        BroadcastSender.sendBlockUser(1, carl, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is called with carl's id as a string; bob's switch must ignore it as well.
        SeldeNiaSdk.getInstance().relationshipListener.onNameCount("" + carl, 3);
        assertTrue(!block.getIsCheck());
        block.performClick();
        // The switch click only opens a confirmation dialog; nothing is sent until the positive
        // button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHarness.idleUntil("blocked", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return block.getIsCheck() && server.store.user(me).blocked.contains(bob);
            }
        });
        // Unblocking carl, who is not blocked at this point, must leave bob's switch checked.
        BroadcastSender.sendUnblockUser(carl);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(block.getIsCheck());

        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.btn_setting).performClick();
        AppHarness.next(SettingActivity.class, 5000).findViewById(R.id.v_block).performClick();
        final FriendBlockListActivity blocked = AppHarness.next(FriendBlockListActivity.class, 5000);
        final ListView rows = ((PullToRefreshListView) blocked.findViewById(R.id.lv_block_users)).getRefreshableView();
        AppHarness.idleUntil("Bob in the blocked list", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The count excludes both header and footer views of the pull-to-refresh list; one
                // data row means bob only.
                return rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 1;
            }
        });
        assertEquals("Bob Peer", ((TextView) AppHarness.row(rows, 0).findViewById(R.id.tv_name)).getText().toString());
        // The row's button unblocks him; the wait ends only when the empty-list view shows and the
        // server's blocked set is empty.
        AppHarness.row(rows, 0).findViewById(R.id.btn_change).performClick();
        AppHarness.idleUntil("unblocked", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return blocked.findViewById(R.id.tv_no_block_user).getVisibility() == View.VISIBLE
                        && server.store.user(me).blocked.isEmpty();
            }
        });

        // Carl from the phone-book tab: not a friend, unknown to the chat part
        View contacts = AppHarness.fragment(home, ContactsFragment.class).getView();
        contacts.findViewById(R.id.btn_tab_show_device_contact).performClick();
        final ListView device = (ListView) contacts.findViewById(R.id.lv_contactdevices);
        AppHarness.idleUntil("Carl in the phone book", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // A single row whose contact id equals carl shows that the phone-book number was
                // matched to his server account.
                return device.getAdapter() != null && device.getAdapter().getCount() == 1
                        && ((ContactSelectAdapter) device.getAdapter()).getContact(0).getUserId() == carl;
            }
        });
        // The chat-side contact store has no entry for carl, which is the case where the block
        // switch must still appear.
        assertNull(com.seldenia.util.AppState.daoHelper.getContactByUserId(carl));
        // Unlike the friend list, the position here is 0, with no header offset.
        device.performItemClick(AppHarness.row(device, 0), 0, 0);
        final CustomSwitch carlBlock = (CustomSwitch) AppHarness.next(FriendInfoActivity.class, 5000).findViewById(R.id.btn_block);
        AppHarness.idleUntil("Carl's block state known", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return carlBlock.getVisibility() == View.VISIBLE && carlBlock.isEnabled();
            }
        });
        carlBlock.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHarness.idleUntil("Carl blocked", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return carlBlock.getIsCheck() && server.store.user(me).blocked.contains(carl);
            }
        });

        // Dan blocked both ways: the server refuses his user info, and Carl still shows
        final int dan = server.createUser(AppHarness.dialCode(home) + "912345004", CommonUtil.md5("pw"), "Dan Peer");
        // Both blocked sets are changed directly in the server store, without going through the
        // app.
        server.store.user(dan).blocked.add(me);
        server.store.user(me).blocked.add(dan);
        // A new FriendBlockListActivity is opened, so it loads the blocked users again from the
        // server.
        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.btn_setting).performClick();
        AppHarness.next(SettingActivity.class, 5000).findViewById(R.id.v_block).performClick();
        final FriendBlockListActivity both = AppHarness.next(FriendBlockListActivity.class, 5000);
        final ListView bothRows = ((PullToRefreshListView) both.findViewById(R.id.lv_block_users)).getRefreshableView();
        AppHarness.idleUntil("Carl in the blocked list, loading done", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for the loading view to be GONE means the dan lookup has finished. A
                // single row named "Carl Peer" then shows that dan is left out and carl is still
                // listed.
                return both.findViewById(R.id.pr_loading).getVisibility() == View.GONE && bothRows.getAdapter() != null
                        && bothRows.getAdapter().getCount() - bothRows.getHeaderViewsCount() - bothRows.getFooterViewsCount() == 1;
            }
        });
        assertEquals("Carl Peer", ((TextView) AppHarness.row(bothRows, 0).findViewById(R.id.tv_name)).getText().toString());
    }
}
