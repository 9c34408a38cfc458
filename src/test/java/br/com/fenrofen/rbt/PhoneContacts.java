/*
 * Fakes the phone's contacts provider for tests: install registers one instance under the contacts
 * authority and under "icc", seeds it with raw contacts that each get a name row and a phone row,
 * and returns it so tests can inspect raws or filter them with of. Inserts create raw contacts and
 * attach data rows by raw contact id, queries turn phone rows into cursor rows sorted by given
 * name, and deletes drop raw contacts by account type and name. One counter, lastId, numbers both
 * raw contacts and data rows, so no two ids repeat across them.
 */
package br.com.fenrofen.rbt;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The device's part: the phone's contacts provider, reduced to what the app uses. It keeps raw contacts
 * (the phone's own, and those an account writes in a batch, with their data rows), answers phone-row
 * queries (all of them sorted by name, or one account type's), deletes raw contacts by account type and
 * name, and stands for an empty SIM phonebook.
 */
public class PhoneContacts extends ContentProvider {

    /** A raw contact: its account (null for the phone's own) and its data rows. */
    public static class Raw {
        public long id;
        public String accountName;
        public String accountType;
        public final List<ContentValues> data = new ArrayList<>();

        /**
         * Returns the given name of the first structured-name row, or null when the raw contact
         * has none.
         */
        public String name() {
            for (ContentValues row : data) {
                if (StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                    return row.getAsString(StructuredName.GIVEN_NAME);
                }
            }
            return null;
        }
    }

    public final List<Raw> raws = new ArrayList<>();
    /**
     * Shared by newRaw, addRow and data inserts; each use pre-increments it, so the first id
     * handed out is 1.
     */
    private long lastId;

    /** Registers the provider with the phone's contacts, each {name, number}. */
    public static PhoneContacts install(String[]... contacts) {
        PhoneContacts provider = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // The same instance answers the "icc" authority, where query returns an empty name/number
        // cursor standing for the SIM phonebook.
        ShadowContentResolver.registerProviderInternal("icc", provider);
        for (String[] contact : contacts) {
            // Null account name and type mark the phone's own contacts, which of never returns.
            Raw raw = provider.newRaw(null, null);
            // Each contact array is {name, number}: contact[0] becomes the given name, contact[1]
            // the phone number.
            provider.addRow(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, contact[0]);
            provider.addRow(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, contact[1]);
        }
        return provider;
    }

    /** The raw contacts of the account type. */
    public synchronized List<Raw> of(String accountType) {
        List<Raw> list = new ArrayList<>();
        for (Raw raw : raws) {
            // Calling with a null type throws here; raw contacts with a null type never match.
            if (accountType.equals(raw.accountType)) {
                list.add(raw);
            }
        }
        return list;
    }

    private Raw newRaw(String accountName, String accountType) {
        Raw raw = new Raw();
        // With two seeded contacts the ids run: raw 1 with rows 2 and 3, then raw 4 with rows 5
        // and 6.
        raw.id = ++lastId;
        raw.accountName = accountName;
        raw.accountType = accountType;
        raws.add(raw);
        return raw;
    }

    private void addRow(Raw raw, String mimeType, String column, String value) {
        ContentValues row = new ContentValues();
        row.put(Data.MIMETYPE, mimeType);
        row.put(column, value);
        row.put(Data._ID, ++lastId);
        raw.data.add(row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("icc".equals(uri.getAuthority())) {
            return new MatrixCursor(new String[]{"name", "number"});
        }
        // Only a selection starting with the account-type column filters, taking selectionArgs[0]
        // as the type; any other selection, null included, lists every raw contact.
        String accountType = selection != null && selection.startsWith(RawContacts.ACCOUNT_TYPE) ? selectionArgs[0] : null;
        // Copied so that sorting leaves raws in insertion order.
        List<Raw> found = new ArrayList<>(accountType == null ? raws : of(accountType));
        // Comparator.comparing compares names directly, so when two or more raw contacts are
        // listed each needs a name row or the sort throws.
        found.sort(Comparator.comparing(Raw::name));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Raw raw : found) {
            for (ContentValues row : raw.data) {
                // Only phone rows become cursor rows: a raw contact with two numbers yields two
                // rows, a name-only one yields none.
                if (!Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                    continue;
                }
                MatrixCursor.RowBuilder values = cursor.newRow();
                values.add(Phone.NUMBER, row.getAsString(Phone.NUMBER));
                values.add(Phone.DISPLAY_NAME, raw.name());
                // Phone._ID carries the data row's own id, while CONTACT_ID carries the raw
                // contact's id.
                values.add(Phone._ID, row.getAsLong(Data._ID));
                values.add(Phone.CONTACT_ID, raw.id);
                values.add(Phone.PHOTO_ID, 0);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The first path segment picks the table; an unknown table, or a data row whose raw
        // contact is not found, gets the given uri back unchanged.
        String table = uri.getPathSegments().get(0);
        if (table.equals("raw_contacts")) {
            Raw raw = newRaw(values.getAsString(RawContacts.ACCOUNT_NAME), values.getAsString(RawContacts.ACCOUNT_TYPE));
            return ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw.id);
        }
        if (table.equals("data")) {
            for (Raw raw : raws) {
                if (raw.id == values.getAsLong(Data.RAW_CONTACT_ID)) {
                    values.put(Data._ID, ++lastId);
                    // The passed ContentValues object itself is kept as the row, with its new _ID
                    // added.
                    raw.data.add(values);
                    return ContentUris.withAppendedId(Data.CONTENT_URI, lastId);
                }
            }
        }
        return uri;
    }

    /** A batch is applied whole, as in one transaction. */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Holding the provider's lock while the inherited batch calls insert keeps the other
        // synchronized calls out until the whole batch ends.
        return super.applyBatch(operations);
    }

    /** Deletes the raw contacts of "account_type = ? AND display_name=?". */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // of returns a new list, so removing from raws inside this loop is allowed; the selection
        // string itself is ignored and only the two arguments count.
        for (Raw raw : of(selectionArgs[0])) {
            if (selectionArgs[1].equals(raw.name())) {
                raws.remove(raw);
                count++;
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates change nothing and report zero rows.
        return 0;
    }
}
