/*
 * Checks sending and receiving locations in a one-to-one chat opened through ChatHarness. The
 * device location is set with LocationServices.setLastLocation before each attempt. sendFrom opens
 * the location screen and presses its send item: with no location the screen must stay open and
 * show a toast, and with one it must finish, after which its result is handed to the chat. The
 * received location is checked in the chat bubble, in the message table and in the intent that
 * opens the map screen.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.location.LocationServices;
import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;

import stubserver.Json;

/**
 * Location in the one-to-one chat: without a known location SendLocationActivity refuses
 * to send; with one it sends it (the peer gets lat/long/addr, the bubble shows the address); the
 * peer's location is stored and its bubble opens ShowLocationActivity on that place.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @BeforeClass
    public static void startServer() {
        // Starts the shared stub server before the test logs in.
        AppHarness.server();
    }

    private static Location at(double lat, double lng) {
        // Only latitude and longitude are set. The provider string just labels the Location
        // object.
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /** Opens the location screen from the chat's attach panel and presses its send item. */
    private static SendLocationActivity sendFrom(ChatActivity chat) {
        chat.findViewById(R.id.btn_attach_location).performClick();
        SendLocationActivity send = AppHarness.next(SendLocationActivity.class, 5000);
        // The send item is pressed by calling onOptionsItemSelected with a RoboMenuItem, without
        // any menu being inflated.
        send.onOptionsItemSelected(new RoboMenuItem(R.id.seldenia_menu_send));
        return send;
    }

    @Test
    public void sendAndShowLocations() throws Exception {
        // Fine location is granted first, so the refusal below comes from the missing location and
        // not from a denied permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final ChatActivity chat = ChatHarness.openChat("5550007701", "15550007702", "Bob");
        Peer bob = ChatHarness.peer;

        LocationServices.setLastLocation(null);
        SendLocationActivity refused = sendFrom(chat);
        assertEquals(chat.getString(R.string.seldenia_not_get_location), ShadowToast.getTextOfLatestToast());
        assertTrue(!refused.isFinishing());

        LocationServices.setLastLocation(at(21.0285, 105.8542));
        final SendLocationActivity send = sendFrom(chat);
        AppHarness.idleUntil("location screen done", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return send.isFinishing();
            }
        });
        // Robolectric does not deliver a finished screen's result on its own. The send screen's
        // result intent is therefore passed to the chat, and that is what makes the chat send the
        // location.
        shadowOf(chat).receiveResult(send.getIntent(), Activity.RESULT_OK, shadowOf(send).getResultIntent());
        // Bob gets a 0x71 frame whose latitude must be within 1e-6 of the value set. Its addr
        // field is read back and used to find the bubble.
        Map<String, Object> got = bob.awaitJson(bob.chat, 0x71, 10000);
        assertEquals(21.0285, Json.d(got, "lat", 0), 1e-6);
        final String address = (String) got.get("addr");
        AppHarness.idleUntil("sent location bubble", 10000, new Callable<Boolean>() {
            public Boolean call() {
                View row = ChatHarness.row(chat, address);
                // The bubble only counts as sent once its tick shows the sent drawable, not as
                // soon as it appears.
                return row != null && ChatHarness.tick(row) == R.drawable.seldenia_message_sent;
            }
        });

        // the peer's location: stored, shown, and its bubble opens the map on it
        bob.chat.send(0x71, Json.of("to", AppState.myUserId, "id", 901, "lat", "48.8584", "long", "2.2945", "addr", "Champ de Mars"));
        AppHarness.idleUntil("received location bubble", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return ChatHarness.row(chat, "Champ de Mars") != null;
            }
        });
        // The stored message is found among the chat's loaded messages with msgType 6. Its
        // latitude is kept in localFile and its longitude in remoteUrl, both as the strings
        // received.
        boolean stored = false;
        for (IMMessage m : AppState.dbHelper.loadChatMessages(bob.userId, 1))
            stored |= m.msgType == 6 && "48.8584".equals(m.localFile) && "2.2945".equals(m.remoteUrl);
        assertTrue(stored);
        View row = ChatHarness.row(chat, "Champ de Mars");
        // Clicking the bubble's content view opens the map screen. Its intent carries the latitude
        // and the address as string extras.
        row.findViewById(R.id.v_content).performClick();
        ShowLocationActivity show = AppHarness.next(ShowLocationActivity.class, 5000);
        Intent shown = show.getIntent();
        assertEquals("48.8584", shown.getStringExtra("latitude"));
        assertEquals("Champ de Mars", shown.getStringExtra("address"));
    }
}
