/*
 * Drives the nearby-people screen end to end against the StubServer. Two peers log in and post
 * their own positions, then the user opens the screen from MoreFragment twice: first with no known
 * location, then with a last location set on LocationServices. The second pass checks the order
 * and distance units of the rows, that opening the screen uploaded the user's own latitude, the
 * female filter, and that clearing the location wipes it on the server and turns off a local
 * preference. Each step waits with AppHarness.idleUntil because the screens load asynchronously.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.location.LocationServices;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.imchat.AppHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;

import stubserver.Json;
import stubserver.StubServer;

/** People near my location, nearest first, the female filter, and clearing my location. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    /**
     * Shared by every test in the class and set once, before any test runs.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    /**
     * Logs a new peer in under the home screen's dial code plus the given local number. It then
     * sends the sex value with message 0x5b, and sends 0x44 with page 1 and the peer's
     * coordinates.
     */
    private static Peer near(Activity home, String phone, String name, int sex, double lat, double lng) throws Exception {
        Peer p = Peer.login(server, AppHarness.dialCode(home) + phone, CommonUtil.md5("pw"), name);
        p.account.send(0x5b, Json.of("sex", sex));
        p.account.send(0x44, Json.of("page", 1, "lat", lat, "long", lng)); // his own search leaves his location
        // Waiting up to 5 s for the 0x44 reply makes sure the peer's position is on the server
        // before the user's own search runs.
        p.await(p.account, 0x44, 5000);
        return p;
    }

    @Test
    public void nearbyFilterClear() throws Exception {
        // contacts already allowed, so the home screen has no permission request of its own open
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Activity home = AppHarness.loginToHome("912346001", "secret1", "Ann");
        // Read right after login, so it holds the logged-in user's id, used later to look up the
        // user's record in the server store.
        final int me = AppState.myUserId;
        // Carl has sex 2 and Bea has sex 1; the female filter later keeps only Bea, so 1 is the
        // value that filter matches.
        near(home, "912346002", "Carl Far", 2, 21.05, 105.80);
        near(home, "912346003", "Bea Near", 1, 21.0285, 105.8545);
        // Turns the GPS provider on in Robolectric's LocationManager, so location counts as
        // switched on while no fix exists yet.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // no location known yet: the screen gives up waiting for one
        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.v_nearby).performClick();
        // the location permission is asked for, and granting it goes on to the screen
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // Robolectric records a permission request but never answers it. The grant is therefore
        // set on the application first and then reported by calling onRequestPermissionsResult
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick(); // consent
        // This first NearbyActivity has no fix to use; the wait below idles for up to 15 s until
        // it shows cannot_get_location.
        final NearbyActivity blind = AppHarness.next(NearbyActivity.class, 5000);
        AppHarness.idleUntil("no location", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) blind.findViewById(R.id.tv_loading)).getText().toString().equals(blind.getString(R.string.cannot_get_location));
            }
        });
        // Leaving this screen lets the next click on v_nearby start a fresh NearbyActivity that
        // sees the fix set below.
        blind.onBackPressed();

        Location here = new Location("fused");
        here.setLatitude(21.0278);
        here.setLongitude(105.8542);
        LocationServices.setLastLocation(here);
        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.v_nearby).performClick();
        final NearbyActivity nearby = AppHarness.next(NearbyActivity.class, 5000);
        final ListView list = ((PullToRefreshListView) nearby.findViewById(R.id.lv_users)).getRefreshableView();
        AppHarness.idleUntil("two people nearby", 15000, new Callable<Boolean>() {
            public Boolean call() {
                // The adapter count includes the pull-to-refresh header and any footer, so both
                // are subtracted to count people only.
                return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2;
            }
        });
        // Nearest first. Bea is about 0.0007° north and 0.0003° east of the fix, roughly 80 m, so
        // her distance ends in " m". Carl is about 0.022° north and 0.054° west, roughly 6 km, so
        // his ends in " km".
        assertEquals("Bea Near", ((TextView) AppHarness.row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        assertTrue(((TextView) AppHarness.row(list, 0).findViewById(R.id.tv_distance)).getText().toString().endsWith(" m"));
        assertEquals("Carl Far", ((TextView) AppHarness.row(list, 1).findViewById(R.id.tv_name)).getText().toString());
        assertTrue(((TextView) AppHarness.row(list, 1).findViewById(R.id.tv_distance)).getText().toString().endsWith(" km"));
        // Opening the screen with a fix stored the user's own latitude on the server, the same way
        // the peers' searches stored theirs.
        assertEquals(21.0278, server.store.user(me).lat, 1e-6);

        // The menu callback is called directly with a RoboMenuItem rather than by inflating and
        // tapping the options menu.
        nearby.onOptionsItemSelected(new RoboMenuItem(R.id.action_female));
        AppHarness.idleUntil("only women", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1;
            }
        });
        assertEquals("Bea Near", ((TextView) AppHarness.row(list, 0).findViewById(R.id.tv_name)).getText().toString());

        nearby.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_location));
        // The positive button of the confirmation dialog confirms clearing the location.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHarness.idleUntil("location cleared", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return nearby.isFinishing();
            }
        });
        assertEquals(nearby.getString(R.string.clear_location_success), ShadowToast.getTextOfLatestToast());
        assertNull(server.store.user(me).lat);
        // The default of true means this passes only if the key was actually written as false.
        assertFalse(nearby.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE).getBoolean("vn.obberex.is_allow_nearby", true));
    }
}
