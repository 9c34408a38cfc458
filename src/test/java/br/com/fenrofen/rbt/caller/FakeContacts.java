package br.com.fenrofen.rbt.caller;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's part: its contacts (the phone rows the app's CallerLoader reads, sorted by name, none of
 * them of the app's own account) and an empty SIM phonebook. Writes are accepted and dropped.
 */
public class FakeContacts extends ContentProvider {

    private String[][] contacts = new String[0][];

    /** Registers the provider for the contacts and SIM authorities; each contact is {name, number}. */
    public static void install(String[]... contacts) {
        FakeContacts provider = Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        ShadowContentResolver.registerProviderInternal("icc", provider);
        provider.contacts = contacts;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("icc".equals(uri.getAuthority())) {
            return new MatrixCursor(new String[]{"name", "number"});
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        if (selection != null && selection.contains(ContactsContract.RawContacts.ACCOUNT_TYPE)) {
            return cursor;
        }
        for (int i = 0; i < contacts.length; i++) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                String column = projection[c];
                row[c] = column.equals(Phone.DISPLAY_NAME) ? contacts[i][0] : column.equals(Phone.NUMBER) ? contacts[i][1]
                        : column.equals(Phone._ID) || column.equals(Phone.CONTACT_ID) ? String.valueOf(i + 1)
                        : column.equals(Phone.PHOTO_ID) ? 0 : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, 1);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
