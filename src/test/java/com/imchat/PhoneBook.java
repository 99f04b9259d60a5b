/*
 * Serves a fixed contact list to the app through the contacts authority. install fills the static
 * rows and registers this provider. query then returns every row, whatever the uri, projection,
 * selection or order. Inserts, updates and deletes change nothing.
 */
package com.imchat;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** The device's phone book in a test: a contacts provider that lists the numbers a test puts in it. */
public class PhoneBook extends ContentProvider {
    /**
     * Static, so install and the provider instance that Robolectric creates share the same rows.
     * Each row is {id, name, number}, with ids counting from 1.
     */
    private static final List<Object[]> rows = new ArrayList<Object[]>();

    /** Registers the phone book under the contacts authority with these (name, number) entries. */
    public static void install(String... nameNumber) {
        rows.clear();
        // Arguments are read in pairs and an odd trailing name is dropped. For example,
        // install("A", "1", "B") yields the single row {1, "A", "1"}.
        for (int i = 0; i + 1 < nameNumber.length; i += 2) rows.add(new Object[] {rows.size() + 1, nameNumber[i], nameNumber[i + 1]});
        // Rows are cleared and refilled before registering, so entries from an earlier install
        // never carry over.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
        // The projection is ignored; the columns are always _ID, DISPLAY_NAME and NUMBER.
        for (Object[] r : rows) c.addRow(r);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
