/*
 * Contacts provider and account manager operations for an app-owned account. They make sure the
 * account exists, insert raw contacts with name and custom-mimetype data rows through
 * ContentProviderOperation batches, and update or delete data rows. An account authenticator hands
 * addAccount off to AuthenticatorActivity. Inside a batch, later inserts back-reference operation
 * index 0, so the raw contact insert has to stay first in each list. Provider exceptions are
 * caught; some methods print them and others drop them silently. testContact calls verifyAccount
 * before addContactTest for the chosen caller.
 */
package br.com.fenrofen.rbt.teste;

import android.Manifest;
import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.support.v4.app.ActivityCompat;

import br.com.fenrofen.rbt.account.AuthenticatorActivity;
import br.com.fenrofen.rbt.account.RbtAccountManager;
import br.com.fenrofen.rbt.dataprovider.model.Caller;

import java.util.ArrayList;

public class Teste {

    /**
     * Account type and name used by createAccount and by the account columns in addContactTest.
     */
    private static final String ACCOUNT_TYPE = "com.rbt.android.RBT_ACCOUNT";
    private static final String ACCOUNT_NAME = "RBT";
    /**
     * Mimetype of the custom data row written by addContact. It is static but not final.
     */
    private static String MIMETYPE = "vnd.android.cursor.item/com.example.sample.contacts_4";
    /**
     * Mimetype that updateEmployee both matches on and writes when it inserts.
     */
    public static final String MIMETYPE_EMPLOYEE = "vnd.android.cursor.item/claroRbtContact";


    /**
     * Works as an update-then-insert: it first sets DATA1 on rows matched by raw contact id and
     * this mimetype. Only if zero rows changed does it insert a row that reuses the same values
     * plus the id and mimetype. Any exception is dropped, so a failure leaves no trace.
     */
    private void updateEmployee(Context context, String rawContactId, String employeeId) {

        try {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.DATA1, employeeId);

            int updated = context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values,
                    ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{rawContactId, MIMETYPE_EMPLOYEE});

            if (updated == 0) {
                // No records are updated => this means there was no mimetype record/row. so add a new one.
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, MIMETYPE_EMPLOYEE);
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies three inserts in one batch: a raw contact with no account values, then two data rows
     * whose raw contact id comes from the result of operation 0.
     */
    private void addSampleRawContact(Context context){

        ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .build());
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        0)
                .build());
        // Writes literal placeholder strings into the mimetype and name columns of the second data
        // row.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        0)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                        "mimetype")
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DATA2,
                        "data2")
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DATA3,
                        "data3").build());
        try {
            // applyBatch runs the operations in list order, which is what lets the back references
            // to index 0 resolve. Failures are only printed.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            // Show exception here
            e.printStackTrace();
        }


    }

    /**
     * Account authenticator. addAccount answers with an intent to AuthenticatorActivity,
     * getAuthToken answers with a name/type bundle, and every other operation returns null.
     */
    public class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        // Simple constructor
        public Authenticator(Context context) {
            super(context);
            mContext = context;
        }


        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                                 String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            Bundle reply = null;
            Intent i = new Intent(mContext, AuthenticatorActivity.class);
            // The response object travels inside the intent so the activity can later report the
            // outcome back to the AccountManager.
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            reply = new Bundle();
            reply.putParcelable(AccountManager.KEY_INTENT, i);
            return reply;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
            // Replies with the account's name and a literal type string. No KEY_AUTHTOKEN entry is
            // added to the bundle.
            Bundle reply = new Bundle();
            reply.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            reply.putString(AccountManager.KEY_ACCOUNT_TYPE, "account_type");
            return reply;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
            return null;
        }

    }
    /**
     * Adds an account with ACCOUNT_NAME and ACCOUNT_TYPE directly, without user interaction and
     * with no user data bundle. addAccountExplicitly returns false when the account already exists
     * or cannot be added.
     */
    private static boolean createAccount(Context context) {
        //Get an instance of the Android account manager
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(
                ACCOUNT_NAME, ACCOUNT_TYPE);

        return accountManager.addAccountExplicitly(account, "password", null);
    }


        /**
         * Returns early when GET_ACCOUNTS is not granted. Otherwise it looks for any account whose
         * type equals the app's package name and calls createAccount only if none is found. The
         * result of createAccount is ignored.
         */
        public static void verifyAccount(Context context){
            String packageName = context.getPackageName();

            AccountManager accountManager = AccountManager.get(context);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                // Accounts cannot be listed without the permission
                return;
            }
            Account[] accounts = accountManager.getAccounts();

            boolean exists = false;

            for (int i = 0; i < accounts.length; i++) {
                // Guards against a null type before the comparison; a match anywhere in the array
                // sets exists, and later entries cannot clear it.
                if (accounts[i].type != null) {
                    if (accounts[i].type.contentEquals(packageName)) {
                        exists = true;
                    }
                }
            }
            if (!exists) {
                createAccount(context);
            }
    }

    /**
     * Builds one batch: a raw contact under the RbtAccountManager account, then a structured-name
     * row that back-references it. Both URIs are flagged as sync adapter calls. The batch is
     * applied under the authority returned by RbtAccountManager, and failures are printed.
     */
    public static void addContact2(Context context) {
        Caller caller = new Caller();
        caller.setName("Sample Caller");
        caller.setPhoneNumber("000 (00) 00000-0000");

        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        // Create our RawContact
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI, true));
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, RbtAccountManager.getAccountName());
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, RbtAccountManager.getAccountType(context));

        // Default aggregation lets the provider merge this raw contact into an existing contact
        // that matches it.
        builder.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT);
        operationList.add(builder.build());

        builder = ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true));
        builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, caller.getName());
        operationList.add(builder.build());

        try{
            contentResolver.applyBatch(RbtAccountManager.getAuthority(context), operationList);
    } catch (Exception e) {
        // Show exception here
        e.printStackTrace();
    }


    }

    /**
     * With the flag set, appends CALLER_IS_SYNCADAPTER=true, which marks the write as coming from
     * the account's sync adapter. Without the flag, the URI is returned unchanged.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
        if (isSyncOperation) {
            return uri.buildUpon()
                    .appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
        }
        return uri;
    }


    /**
     * Deletes data rows matching the raw contact id, the IM item mimetype and a DATA1 equal to the
     * account type argument. The delete runs as a one-operation batch, and errors are dropped.
     */
    public static void removeIMContactField(ContentResolver contentResolver, String rawContactId,
                                            String acccountType) {

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        builder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=? and " +
                ContactsContract.CommonDataKinds.Im.DATA1 + " = ?",
                new String[]{String.valueOf(rawContactId), "vnd.android.cursor.item/im", acccountType});
        operationList.add(builder.build());

        try {
            contentResolver.applyBatch("com.android.contacts", operationList);
        } catch (Exception e) {
        }
    }

    /**
     * Inserts a new data row rather than changing an existing one. It sets the mimetype from
     * RbtAccountManager and fixed values in DATA1 to DATA3. A non-numeric rawContactId makes
     * parseInt throw NumberFormatException before the try block is reached.
     */
    public static void updateIMContactField(Context context, String rawContactId,
                                                              String acccountType) {

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, Integer.parseInt(rawContactId));
        values.put(ContactsContract.Data.MIMETYPE, RbtAccountManager.getMimeType(context));

        values.put(Im.DATA1, "12345");
        values.put(Im.DATA2, "user"); //user defined
        values.put(Im.DATA3, "MyData");

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI).withValues(values);
        operationList.add(builder.build());

        try {
            contentResolver.applyBatch(RbtAccountManager.getAuthority(context), operationList);
        } catch (Exception e) {
        }

    }


    /**
     * Queries raw contacts by account type and primary display name, and passes the id of the
     * first match to updateIMContactField. The account type it passes on comes from
     * RbtAccountManager, not from the accountType argument.
     */
    private static void update(Context context, String accountType, String displayName) {
        String[] projection = { BaseColumns._ID };

        String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " +
                ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + "=?";
        String[] selectionArgs = new String[]{ accountType, displayName };

        Cursor c = context
                .getContentResolver()
                .query(ContactsContract.RawContacts.CONTENT_URI, projection, selection,
                        selectionArgs, null);


        // Only the first row is used; with no match, nothing is written.
        if(c.moveToFirst()) {
            long id = c.getLong(0);

            updateIMContactField(context, String.valueOf(id), RbtAccountManager.getAccountType(context));
        }
    }

    public static void addContactTest(Context context) {
        Caller caller = new Caller();
        caller.setName("Other Caller");
        caller.setPhoneNumber("00000000000000");
    }

    /**
     * Applies two operations on the contacts authority. The first is an update selecting the Data
     * row whose _ID equals the caller's raw contact id. The second is an insert that
     * back-references operation 0 and sets this class's account name and type. Exceptions are
     * printed.
     */
    public static void addContactTest(Context context, Caller caller) {
        ContentResolver contentResolver = context.getContentResolver();

        String[] args = new String[]{caller.getRawContactId()};

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data._ID + " = ? ", args);
        operationList.add(builder.build());


        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
        builder.withSelection(ContactsContract.Data._ID + " = ? ", args);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
        operationList.add(builder.build());

        try{
            contentResolver.applyBatch("com.android.contacts", operationList);
        } catch (Exception e) {
            // Show exception here
            e.printStackTrace();
        }


    }

    /**
     * Uses the last caller in the list that has a raw contact id. If none has one, nothing is
     * written.
     */
    public static void testContact(Context context, ArrayList<Caller> callers) {
        // Makes sure the account exists first; without GET_ACCOUNTS this call returns without
        // doing anything.
        Teste.verifyAccount(context);
        Caller caller = null;

        // For callers [A with id 5, B with null, C with id 9], C is the one picked.
        for (Caller c : callers){
            if(c.getRawContactId() != null){
                caller = c;
            }
        }


        if (caller != null) {
            Teste.addContactTest(context, caller);
        }
    }


    /**
     * Builds a three-operation batch under literal account name and type strings: a raw contact, a
     * structured-name row, and a row of this class's MIMETYPE with fixed IM data columns. The two
     * data rows back-reference index 0, and every URI carries the sync adapter flag.
     */
    public static void addContact(Context context, Caller caller) {
        ContentResolver contentResolver = context.getContentResolver();

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Teste.addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI, true));
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "account_name");
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "account_type");
        builder.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT);
        operationList.add(builder.build());

        builder = ContentProviderOperation.newInsert(Teste.addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true));
        builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, caller.getName());
        operationList.add(builder.build());


        // Now we create our exclusive link to our own data mimetype RawContact
        builder = ContentProviderOperation.newInsert(Teste.addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI, true));
        // Back-references the raw contact from operation 0 so the custom row attaches to the
        // contact created in the same batch.
        builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);

        //show this mimetype in application only
        builder.withValue(ContactsContract.Data.MIMETYPE, Teste.MIMETYPE);

        builder.withValue(ContactsContract.CommonDataKinds.Im.DATA1, 12345);
        builder.withValue(ContactsContract.CommonDataKinds.Im.DATA2, "user"); //user defined
        builder.withValue(ContactsContract.CommonDataKinds.Im.DATA3, "MyData");


        operationList.add(builder.build());


        // Ask the Contact provider to create a new contact
        try {
            // The whole list goes in one applyBatch call, so the data rows can reference a raw
            // contact id that only exists within this call. Failures are printed.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
