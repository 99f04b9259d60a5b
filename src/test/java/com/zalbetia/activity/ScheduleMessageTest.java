/*
 * Adds, views and deletes a scheduled message through the settings screens against the StubServer.
 * Bob is made the user's friend directly in the server store so that he appears in the contact
 * picker. Robolectric never hands a finished activity's result to the one that started it, so the
 * test passes results back by hand with receiveResult. After each step it checks the user's
 * schedules list on the server.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.imchat.AppHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.zalbetia.activity.more.ChooseOneContactActivity;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.adapter.ContactSelectAdapter;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;

import stubserver.StubServer;

/** Scheduled messages: add one for a friend, see it listed and in detail, delete it. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleMessageTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void addShowDelete() throws Exception {
        Activity home = AppHarness.loginToHome("912380001", "secret1", "Ann");
        final int me = AppState.myUserId;
        final Peer bob = Peer.login(server, AppHarness.dialCode(home) + "912380002", CommonUtil.md5("pw"), "Bob Peer");
        // The friendship is written straight into the server store instead of going through a
        // request.
        server.makeFriends(me, bob.userId);

        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.btn_setting).performClick();
        AppHarness.next(SettingActivity.class, 5000).findViewById(R.id.v_schedule_message).performClick();
        final ScheduleMessageActivity schedule = AppHarness.next(ScheduleMessageActivity.class, 5000);
        // tv_no_message becoming visible marks the loaded, empty list.
        AppHarness.idleUntil("empty list", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return schedule.findViewById(R.id.tv_no_message).getVisibility() == View.VISIBLE;
            }
        });

        // add: pick the friend, type, send
        schedule.findViewById(R.id.btn_menu_right).performClick();
        final AddScheduleMessageActivity add = AppHarness.next(AddScheduleMessageActivity.class, 5000);
        add.findViewById(R.id.btn_send).performClick(); // no receiver yet: the picker opens
        ChooseOneContactActivity chooser = AppHarness.next(ChooseOneContactActivity.class, 5000);
        ListView contacts = (ListView) chooser.findViewById(R.id.contacts);
        ContactSelectAdapter friends = (ContactSelectAdapter) contacts.getAdapter();
        // Finds Bob's row by user id and clicks it; position and id are both i, and no row view is
        // needed, so it is null.
        for (int i = 0; i < friends.getCount(); i++)
            if (friends.getContact(i).getUserId() == bob.userId) contacts.performItemClick(null, i, i);
        // The chooser's result code and intent are delivered to the add screen by hand, as
        // Robolectric does not forward them.
        shadowOf(add).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppHarness.idleUntil("receiver shown", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(add).contains("Bob Peer");
            }
        });
        ((EditText) add.findViewById(R.id.et_message)).setText("Happy birthday!");
        add.findViewById(R.id.btn_send).performClick();
        AppHarness.idleUntil("added", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        // The new entry is the first map in the user's schedules; "to" is read through Number so
        // any boxed numeric type compares as an int.
        Map<String, Object> stored = server.store.user(me).schedules.get(0);
        assertEquals(bob.userId, ((Number) stored.get("to")).intValue());
        assertEquals("Happy birthday!", stored.get("msg"));

        // the list reloads with it; its detail shows receiver, text and state
        shadowOf(schedule).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        final ListView list = ((PullToRefreshListView) schedule.findViewById(R.id.lv_messages)).getRefreshableView();
        AppHarness.idleUntil("listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2; // pull-to-refresh header + the message
            }
        });
        // Position 1 is the message, because position 0 is the pull-to-refresh header.
        list.performItemClick(null, 1, 1);
        ScheduleMessageDetailActivity detail = AppHarness.next(ScheduleMessageDetailActivity.class, 5000);
        assertTrue(AppHarness.texts(detail).contains("Bob Peer"));
        assertTrue(AppHarness.texts(detail).contains("Happy birthday!"));
        assertTrue(AppHarness.texts(detail).contains(detail.getString(R.string.not_sent)));

        // delete from the list's context menu
        final ContextMenu.ContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(null, 1, 1);
        schedule.onContextItemSelected(new RoboMenuItem(R.id.menu_delete_schedule_message) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return row;
            }
        });
        AppHarness.idleUntil("deleted", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return schedule.findViewById(R.id.tv_no_message).getVisibility() == View.VISIBLE;
            }
        });
        // Deleting from the context menu removes the entry from the server store as well.
        assertTrue(server.store.user(me).schedules.isEmpty());
    }
}
