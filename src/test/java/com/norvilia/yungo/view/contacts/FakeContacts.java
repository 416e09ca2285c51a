/*
 * Acts as the contacts provider in tests. install keeps rows of contact id, name and number in a
 * static list and registers the class on the contacts authority. query then builds a MatrixCursor
 * from those rows for whatever columns are asked. A phone_lookup query keeps only rows whose
 * digits match the looked-up digits at the end, and any other query gets every row. Inserts,
 * updates and deletes store nothing.
 */
package com.norvilia.yungo.view.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone book for a test: a provider on the contacts authority answering the phone-number list
 * (Phone.CONTENT_URI, by name) and the number look-up (PhoneLookup), one row per number.
 */
public class FakeContacts extends ContentProvider {

    /**
     * Static, so the provider instance that Robolectric creates sees what install put here; each
     * install clears it first.
     */
    private static final List<Object[]> rows = new ArrayList<>();

    /** Installs the phone book: (contact id, name, number) triples. */
    public static void install(Object... idNameNumber) {
        rows.clear();
        // Arguments are read in groups of three, so the count should be a multiple of three; a
        // leftover one or two would index past the end.
        for (int i = 0; i < idNameNumber.length; i += 3) {
            rows.add(new Object[]{idNameNumber[i], idNameNumber[i + 1], idNameNumber[i + 2]});
        }
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Only the first path segment decides a look-up; the looked-up number is the last segment.
        boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
        // Non-digits are stripped, so "+44 20 7946 0188" becomes 442079460188.
        String wanted = lookup ? uri.getLastPathSegment().replaceAll("\\D", "") : null;
        MatrixCursor cursor = new MatrixCursor(projection);
        // The stream sort is stable, so rows with the same name keep their install order.
        rows.stream().sorted((a, b) -> ((String) a[1]).compareTo((String) b[1])).forEach(row -> {
            String digits = ((String) row[2]).replaceAll("\\D", "");
            // Either digit string may end with the other. A look-up of 2079460188 keeps the row
            // 442079460188, and a look-up of 442079460188 keeps a row stored as 2079460188.
            if (wanted != null && !digits.endsWith(wanted) && !wanted.endsWith(digits)) return;
            MatrixCursor.RowBuilder r = cursor.newRow();
            for (String column : projection) {
                // display_name gives the name, any column ending in _id gives the contact id, and
                // photo_uri gives null. Every other column gets the number as installed, with its
                // spaces.
                r.add(column.equals("display_name") ? row[1] : column.endsWith("_id") ? row[0]
                        : column.equals("photo_uri") ? null : row[2]);
            }
        });
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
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
