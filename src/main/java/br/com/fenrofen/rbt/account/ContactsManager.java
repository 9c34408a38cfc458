/*
 * Mirrors the app's caller list into the device contacts as raw contacts owned by the app's
 * account. sync compares DataProvider's callers with the callers CallerLoader finds on the device.
 * It re-adds each current caller that matches a device contact, then deletes device entries that
 * have no current counterpart. Adding always deletes by name first, then inserts a fresh raw
 * contact with a name, a phone number and a custom row that carries the tones. The Async variants
 * run the same work on an AsyncTask, while sync itself blocks and is also called directly from
 * SyncAdapter.
 */
package br.com.fenrofen.rbt.account;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import br.com.fenrofen.rbt.caller.CallerLoader;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Caller;

import java.util.ArrayList;

public class ContactsManager {
	/**
	 * Runs sync on an AsyncTask; the returned value is unused, and the caller gets no completion
	 * signal.
	 */
	public static void syncAsync(final Context context) {
		new AsyncTask<Boolean, Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground(Boolean... params) {
				sync(context);
				return true;
			}
		}.execute();
	}

	/**
	 * Blocking, since it reads and writes the contacts provider, so it is meant for a worker
	 * thread.
	 */
	public static void sync(final Context context) {
		// most updated list of callers
		ArrayList<Caller> currentList = DataProvider.getInstance().getCallers();
		// Null lists are treated as empty. A null caller list therefore queues every device caller
		// for removal.
		if (currentList == null) {
			currentList = new ArrayList<Caller>();
		}

		// current list of callers in android stored
		ArrayList<Caller> androidCallers = CallerLoader
				.getLocalDeviceCallers(context);
		if (androidCallers == null) {
			androidCallers = new ArrayList<Caller>();
		}

		// A device caller is kept only if isEquivalent matches at least one current caller. For
		// example, if the device holds A and B and the current list holds only A, then B is queued
		// for removal.
		ArrayList<Caller> toBeRemoved = new ArrayList<Caller>();
		// search if I need to delete anything from returned
		for (Caller caller : androidCallers) {
			boolean searched = false;
			for (Caller caller1 : currentList) {
				if (CallerLoader.isEquivalent(caller, caller1)) {
					searched = true;
				}
			}
			if (!searched) {
				toBeRemoved.add(caller);
			}
		}

		// search if adding something not defined
		final ArrayList<Caller> allContacts = new ArrayList<Caller>();
		// Reads every device contact so that each current caller can be matched to an existing
		// contact.
		CallerLoader.readAllContacts(context, allContacts, null);

		for (Caller caller : currentList) {
			addContactEquivalent(context, allContacts, caller, DataProvider
					.getInstance().getTonesStringFromCaller(caller));
		}
		// needs to remove!!
		for (Caller caller : toBeRemoved) {
			removeContact(context, caller);
		}
	}

	public static void removeContactAsync(final Context context,
			final Caller caller) {
		new AsyncTask<Boolean, Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground(Boolean... params) {
				removeContact(context, caller);
				return true;
			}
		}.execute();
	}

	public static void addContactEquivalentAsync(final Context context,
			final Caller caller, final String tones) {
		new AsyncTask<Boolean, Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground(Boolean... params) {
				final ArrayList<Caller> allContacts = new ArrayList<Caller>();
				CallerLoader.readAllContacts(context, allContacts, null);
				addContactEquivalent(context, allContacts, caller, tones);
				return true;
			}
		}.execute();
	}

	/**
	 * Writes only callers that have an equivalent device contact, and uses that device contact's
	 * own data together with the given tones. A findEquivalent result of -1 writes nothing.
	 */
	public static void addContactEquivalent(final Context context,
			final ArrayList<Caller> allContacts, final Caller caller,
			final String tones) {
		// if there was a search, equivalent to a new, deleting first
		int pos = CallerLoader.findEquivalent(allContacts, caller);
		if (pos != -1) {
			addContact(context, allContacts.get(pos), tones);
		}
	}

	/**
	 * Deletes every raw contact of this account type whose primary display name equals the
	 * caller's name, so two entries with the same name are both deleted. The sync-adapter flag
	 * makes the provider delete the rows outright instead of marking them as deleted. Returns true
	 * when at least one row went, and false when nothing matched or any exception occurred.
	 */
	public static boolean removeContact(Context context, Caller caller) {
		try {
			Uri rawContactUri = RawContacts.CONTENT_URI
					.buildUpon()
					.appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.build();
			final String selection = RawContacts.ACCOUNT_TYPE + " = ? AND "
					+ RawContacts.DISPLAY_NAME_PRIMARY + "=?";
			final String[] selectionArgs = {
					RbtAccountManager.getAccountType(context),
					caller.getName() };
			int rowsAffected = context.getContentResolver().delete(
					rawContactUri, selection, selectionArgs);
			return rowsAffected > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void deleteAllFromAccount(Context context) {
		context.getContentResolver().delete(
				ContactsContract.Data.CONTENT_URI,
				RawContacts.ACCOUNT_TYPE + " = ?",
				new String[] { AccountGeneral.getAccountType(context) });
	}

	/**
	 * Replaces any entry with the same name, then inserts one raw contact in a single batch: the
	 * raw contact, the account settings, the structured name, the phone number, and a custom-mime
	 * row with the msisdn in DATA1 and the tones in DATA2 and DATA3.
	 */
	public static void addContact(Context context, Caller caller, String tones) {
		// delete it before adding!
		ContentResolver resolver = context.getContentResolver();
		String number = caller.getPhoneNumber();
		// When there is no phone number, the msisdn is used in its place.
		if (number == null) {
			number = caller.getMsisdn();
		}
		removeContact(context, caller);
		// Create a list of operations
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(ContentProviderOperation
				.newInsert(
						addCallerIsSyncAdapterParameter(
								ContactsContract.RawContacts.CONTENT_URI, true))
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
						AccountGeneral.getAccountName())
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
						AccountGeneral.getAccountType(context))
				.withValue(
						ContactsContract.RawContacts.AGGREGATION_MODE,
						ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)

				.build());

		// Makes the account's contacts that belong to no group visible.
		operations
				.add(ContentProviderOperation
						.newInsert(
								addCallerIsSyncAdapterParameter(
										ContactsContract.Settings.CONTENT_URI,
										true))
						.withValue(
								ContactsContract.Settings.ACCOUNT_NAME,
								AccountGeneral.getAccountName())
						.withValue(ContactsContract.Settings.ACCOUNT_TYPE,
								AccountGeneral.getAccountType(context))
						.withValue(ContactsContract.Settings.UNGROUPED_VISIBLE,
								1).build());

		// Back reference 0 fills RAW_CONTACT_ID with the id produced by the first insert, so the
		// raw-contact operation must stay at index 0.
		operations.add(ContentProviderOperation
				.newInsert(
						addCallerIsSyncAdapterParameter(
								ContactsContract.Data.CONTENT_URI, true))
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						0)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						caller.getName()).build());

		operations.add(ContentProviderOperation
				.newInsert(
						addCallerIsSyncAdapterParameter(
								ContactsContract.Data.CONTENT_URI, true))
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						number).build());

		operations.add(ContentProviderOperation
				.newInsert(
						addCallerIsSyncAdapterParameter(
								ContactsContract.Data.CONTENT_URI, true))
				.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID,
						0)
				.withValue(ContactsContract.Data.MIMETYPE,
						AccountGeneral.getMimeType(context))
				.withValue(ContactsContract.Data.DATA1, caller.getMsisdn())
				.withValue(ContactsContract.Data.DATA2, tones)
				.withValue(ContactsContract.Data.DATA3, tones).build());

		// Apply the operations
		try {
			// Failures are printed and swallowed after the earlier delete has already run, so a
			// failed batch leaves the caller with no entry.
			resolver.applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tags the write as coming from the sync adapter; with false the uri passes through unchanged.
	 */
	private static Uri addCallerIsSyncAdapterParameter(Uri uri,
			boolean isSyncOperation) {
		if (isSyncOperation) {
			return uri
					.buildUpon()
					.appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.build();
		}
		return uri;
	}
}
