/*
 * Drives one logged-in user through events that reach the app without any user action, and checks
 * what the app posts or sends back. Packets from peers and from the stub server produce
 * notifications, which await polls by id from the shadow NotificationManager; text and target read
 * a notification's message and the intent it would open. The test then closes the server side of
 * the socket and waits for a new login. Next it feeds a push intent to the GCM listener service
 * and checks that the sender gets a delivery report. Last, it swaps the message dao's database for
 * one that records every cursor, to check that the lookups for an unknown message close theirs.
 */
package com.zalbetia.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.FriendRequestReceivedActivity;
import com.zalbetia.adapter.ContactSelectAdapter;
import com.zalbetia.contacts.ContactsFragment;
import com.zalbetia.database.dao.MessageDao;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.service.MyGcmListenerService;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;

import stubserver.Conn;
import stubserver.Json;
import stubserver.StubServer;

/** What the app does by itself: friend request / accepted / new friend / presence notices,
 *  the keep-alive PING answer, the reconnect after a dropped socket, a GCM push handed to the SDK. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    static StubServer server;
    /**
     * Set from the home activity inside the test; await reads it, so it must be set before the
     * first await.
     */
    NotificationManager nm;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void byThemselves() throws Exception {
        final Activity home = AppHarness.loginToHome("912410001", "secret1", "Ann");
        final int me = AppState.myUserId;
        nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        String code = AppHarness.dialCode(home);
        final Peer bob = Peer.login(server, code + "912410002", CommonUtil.md5("pw"), "Bob");
        final Peer carol = Peer.login(server, code + "912410003", CommonUtil.md5("pw"), "Carol");

        // a friend request: the notice opens the received requests
        bob.account.send(0x3d, Json.of("to", me, "toUsername", "", "content", ""));
        // The friend request notice is posted under id -1; passing null means any notification
        // under that id is accepted.
        Notification request = await(-1, null);
        assertEquals(String.format(home.getString(R.string.friend_request), "Bob"), text(request));
        assertEquals(FriendRequestReceivedActivity.class.getName(), target(request).getComponent().getClassName());

        // my request accepted: a new friend, stored and listed, and a notice opening her profile
        server.store.user(carol.userId).requestsIn.add(me);
        carol.account.send(0x3e, Json.of("res", 1, "username", "", "userId", me));
        // The acceptance notice reuses id -1, so the request notice is passed in to make await
        // wait until a new object replaces it.
        Notification accepted = await(-1, request);
        assertEquals(String.format(home.getString(R.string.friend_accepted), "Carol"), text(accepted));
        assertEquals(FriendInfoActivity.class.getName(), target(accepted).getComponent().getClassName());
        assertEquals(carol.userId, target(accepted).getIntExtra("userId", 0));
        // Reads the new-friend preference flag; the default of false makes the check fail if the
        // flag was never written.
        assertTrue(home.getSharedPreferences("com.bchat.preference", 0).getBoolean("com.bchat.is_new_friend", false));
        assertNotNull(AppState.dbHelper.getContact(carol.userId));
        final ListView friends = (ListView) AppHarness.fragment(home, ContactsFragment.class).getView().findViewById(R.id.lv_contacts);
        // Polls the friend list, unwrapping a header adapter, until some row has carol's user id.
        AppHarness.idleUntil("new friend listed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                Object a = friends.getAdapter();
                if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
                if (!(a instanceof ContactSelectAdapter)) return false;
                for (int i = 0; i < ((ContactSelectAdapter) a).getCount(); i++)
                    if (((ContactSelectAdapter) a).getContact(i).getUserId() == carol.userId) return true;
                return false;
            }
        });

        // presence: the friend's new status message is told
        Thread.sleep(1100);
        carol.account.send(0x5b, Json.of("statusMessage", "On holiday"));
        // The status notice is posted under the friend's user id rather than -1.
        assertTrue(text(await(carol.userId, null)).contains("On holiday"));

        // the server's keep-alive PING is answered
        server.store.user(me).account.send(0x01, new byte[0]);
        // lastPing becomes positive on the stub once it has seen the app's answer.
        AppHarness.idleUntil("PING answered", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return server.store.user(me).lastPing > 0;
            }
        });

        // the server drops the socket: the app connects and logs in again
        final Conn dropped = server.store.user(me).account;
        dropped.close();
        // Waits up to 20000 ms for both a different Conn on the stub and the app's
        // ConnectionManager.slaveConnected flag.
        AppHarness.idleUntil("logged in again", 20000, new Callable<Boolean>() {
            public Boolean call() {
                Conn now = server.store.user(me).account;
                return now != null && now != dropped && ConnectionManager.slaveConnected;
            }
        });

        // a GCM push goes to the SDK: the sender hears it was delivered, a notice shows it
        Intent push = new Intent().putExtra("from", "gcm").putExtra("pushFromId", String.valueOf(bob.userId))
                .putExtra("pushMsgId", "77").putExtra("pushPacketType", "5").putExtra("pushMessage", "Are you there?")
                .putExtra("pushFrom", "Bob");
        // Creates the service with the push intent and calls onStartCommand with flags 0 and start
        // id 1.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        // Bob waits up to 10000 ms on his chat connection. The first four bytes of the payload,
        // read big-endian by ByteBuffer, must equal the pushMsgId, 77.
        assertEquals(77, ByteBuffer.wrap(bob.await(bob.chat, 0x1e, 10000)).getInt());
        AppHarness.idleUntil("push notice", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Any posted notification whose text contains the pushed message counts, whatever
                // its id.
                for (Notification n : shadowOf(nm).getAllNotifications())
                    if (text(n).contains("Are you there?")) return true;
                return false;
            }
        });

        // a report for a message not stored here: the lookups find nothing and close their cursors
        MessageDao dao = MessageDao.getInstance(null, null, null);
        // Reaches the dao's private database field through reflection so the connection can be
        // swapped and later restored.
        Field database = MessageDao.class.getDeclaredField("database");
        database.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) database.get(dao);
        final List<Cursor> cursors = new ArrayList<Cursor>();
        // Opens a second connection to the same database file, with a CursorFactory that records
        // every cursor it creates.
        SQLiteDatabase watched = SQLiteDatabase.openDatabase(db.getPath(), new SQLiteDatabase.CursorFactory() {
            public Cursor newCursor(SQLiteDatabase d, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
                Cursor c = new SQLiteCursor(driver, table, query);
                cursors.add(c);
                return c;
            }
        }, SQLiteDatabase.OPEN_READWRITE);
        // From here on the dao's queries run on the watched connection.
        database.set(dao, watched);
        try {
            // Message id 987654 is not stored, so each lookup must return null; each is expected
            // to open exactly one cursor.
            assertNull(AppState.dbHelper.getMessage(987654, bob.userId));
            assertNull(AppState.dbHelper.findReceivedMessage(987654, bob.userId));
            assertNull(AppState.dbHelper.getNextMessage(987654, bob.userId));
        } finally {
            // Restored even if an assertion fails, so the dao keeps its own connection; only the
            // watched one is closed.
            database.set(dao, db);
            watched.close();
        }
        // Three lookups with one cursor each, and every cursor must already be closed when its
        // lookup returned.
        assertEquals(3, cursors.size());
        for (Cursor c : cursors) assertTrue("cursor closed", c.isClosed());
    }

    /**
     * Polls up to 10000 ms for a notification under the given id that is a different object from
     * before, then returns the current one.
     */
    private Notification await(final int id, final Notification before) {
        AppHarness.idleUntil("notification " + id, 10000, new Callable<Boolean>() {
            public Boolean call() {
                Notification n = shadowOf(nm).getNotification(id);
                return n != null && n != before;
            }
        });
        return shadowOf(nm).getNotification(id);
    }

    private static String text(Notification n) {
        // String.valueOf yields the text "null" instead of throwing when the notification has no
        // text.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent target(Notification n) {
        // The intent saved by Robolectric's shadow of the content PendingIntent, the one a tap
        // would open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }
}
