package br.com.fenrofen.rbt.account;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The device's part: the phone's contacts as its contacts provider answers the app's queries of
 * phone numbers, and an empty SIM phonebook (content://icc/adn).
 */
public class PhoneContacts extends ContentProvider {

    /** Name and number of each contact on the phone. */
    static final String[][] CONTACTS = {{"Ana Lopez", "+51 987 700 102"}, {"Beto Ruiz", "987 700 199"}};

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
        for (int i = 0; i < CONTACTS.length; i++) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                String column = projection[c];
                row[c] = column.equals(Phone.DISPLAY_NAME) ? CONTACTS[i][0] : column.equals(Phone.NUMBER) ? CONTACTS[i][1]
                        : column.equals(Phone.PHOTO_ID) ? 0 : column.equals(Phone.PHOTO_URI) ? null : String.valueOf(i + 1);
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
        return null;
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
