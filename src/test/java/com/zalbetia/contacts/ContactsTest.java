/*
 * Checks how the contacts screen lists friends, matches the device phone book against server users
 * and filters by search text. A Parcel round trip first shows that a contact keeps its age, which
 * the list uses for presence, and its title. The main test creates users on the stub server before
 * logging in, so the phone book sync at Home can match one number. It then polls the two list
 * views through adapter and waitFor until their contents match. It ends by taking one friend
 * offline and by showing a titled progress dialog.
 */
package com.zalbetia.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;
import java.util.concurrent.Callable;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.imchat.PhoneBook;
import com.imchat.R;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.adapter.ContactSelectAdapter;
import com.zalbetia.database.model.Contact;
import com.zalbetia.util.AppState;
import com.zalbetia.util.Utils;
import com.zalbetia.util2.CommonUtil;

import stubserver.StubServer;

/** Friends listed with their presence, the phone book matched to users, search (also with no match). */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    /**
     * Returns the list's ContactSelectAdapter, unwrapping a HeaderViewListAdapter when the list
     * has header or footer views. Returns null while no adapter is set yet.
     */
    private static ContactSelectAdapter adapter(ListView list) {
        return list.getAdapter() == null ? null : (ContactSelectAdapter) (list.getAdapter() instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
    }

    /**
     * Waits up to 10000 ms until the list shows exactly the given display names in the given
     * order. With no names it waits for an empty list, as the no-match search needs.
     */
    private static void waitFor(String what, final ListView list, final String... names) {
        AppHarness.idleUntil(what, 10000, new Callable<Boolean>() {
            public Boolean call() {
                ContactSelectAdapter a = adapter(list);
                // A null adapter or a different count only means the list is not ready yet, so the
                // poll returns false instead of failing.
                if (a == null || a.getCount() != names.length) return false;
                for (int i = 0; i < names.length; i++) if (!names[i].equals(a.getContact(i).getDisplayName())) return false;
                return true;
            }
        });
    }

    @Test
    public void contactPassedBetweenScreensKeepsPresence() {
        Contact c = new Contact(7);
        // Age 1 is the value the friend list below shows for an online friend.
        c.setAge(1);
        c.setTitle("Out fishing");
        android.os.Parcel p = android.os.Parcel.obtain();
        c.writeToParcel(p, 0);
        // Rewinds so reading starts where writing began; without it createFromParcel would start
        // reading past the written data.
        p.setDataPosition(0);
        Contact back = Contact.CREATOR.createFromParcel(p);
        assertEquals(1, back.getAge());
        assertEquals("Out fishing", back.getTitle());
    }

    @Test
    public void friendsPhoneBookSearch() throws Exception {
        PhoneBook.install("Bobby Mobile", "0912350002", "Zed Nobody", "0912350099");
        // Granted before login so the phone book can be read when Home syncs it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // the country the start screen will detect (from the locale): the users exist before the sync at Home
        String code = Utils.findCountryByCode(Locale.getDefault().getCountry(), RuntimeEnvironment.getApplication()).getDialCode().substring(1);
        // Bob logs in and stays connected, while Carl is only created on the server; that is why
        // Bob shows age 1 and Carl age 0 below.
        final Peer bob = Peer.login(server, code + "912350002", CommonUtil.md5("pw"), "Bob Peer");
        final int carl = server.createUser(code + "912350003", CommonUtil.md5("pw"), "Carl Peer");
        final HomeActivity home = (HomeActivity) AppHarness.loginToHome("912350001", "secret1", "Ann");
        assertEquals(code, AppHarness.dialCode(home));
        final int me = AppState.myUserId;
        // The friendships are made after login; waitFor below polls until both appear, Bob first.
        server.makeFriends(me, carl);
        server.makeFriends(me, bob.userId);

        final ContactsFragment contacts = AppHarness.fragment(home, ContactsFragment.class);
        final ListView friends = (ListView) contacts.getView().findViewById(R.id.lv_contacts);
        waitFor("two friends", friends, "Bob Peer", "Carl Peer");
        assertEquals(1, adapter(friends).getContact(0).getAge()); // online
        assertEquals(0, adapter(friends).getContact(1).getAge());

        // the phone book: Bob's number belongs to a user (LIST_EXIST_CONTACT), Zed's to nobody
        final ListView device = (ListView) contacts.getView().findViewById(R.id.lv_contactdevices);
        AppHarness.idleUntil("phone book matched", 10000, new Callable<Boolean>() {
            public Boolean call() {
                ContactSelectAdapter a = adapter(device);
                // Bob's matched entry must come first with his user id, then Zed's entry with user
                // id 0, the value for a number no user owns.
                return a != null && a.getCount() == 2 && a.getContact(0).getUserId() == bob.userId && a.getContact(1).getUserId() == 0;
            }
        });
        // The matched row carries the user's name from the server, while the unmatched row keeps
        // its phone book name.
        assertEquals("Bob Peer", adapter(device).getContact(0).getName());
        assertEquals("Zed Nobody", adapter(device).getContact(1).getDisplayName());

        // Selects the tab at index 1 before text is typed into the search field.
        home.tabLayout.getTabAt(1).select();
        home.searchView.setText("car");
        waitFor("search finds Carl", friends, "Carl Peer");
        // No friend's name contains zzz, so waitFor is given no names and waits for an empty list.
        home.searchView.setText("zzz");
        waitFor("search finds nobody", friends);
        home.searchView.setText("");
        waitFor("all again", friends, "Bob Peer", "Carl Peer");

        // Closing both of Bob's connections takes him offline; the poll waits, with two rows still
        // listed, for row 0 to report age 0.
        bob.account.close();
        bob.chat.close();
        AppHarness.idleUntil("Bob offline", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return adapter(friends).getCount() == 2 && adapter(friends).getContact(0).getAge() == 0;
            }
        });

        // a progress dialog made with a title shows its progress bar and message too
        ProgressDialogFragment titled = ProgressDialogFragment.newInstance("Contacts", "Syncing");
        titled.show(home.getSupportFragmentManager(), "titled");
        // Runs pending main looper tasks so the show transaction commits and the dialog's view
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("titled dialog content", titled.getView());
        assertEquals("Syncing", ((TextView) titled.getView().findViewById(R.id.tv_message)).getText().toString());
        assertEquals(View.VISIBLE, titled.getView().findViewById(R.id.pr_loading).getVisibility());
        titled.dismiss();
    }
}
