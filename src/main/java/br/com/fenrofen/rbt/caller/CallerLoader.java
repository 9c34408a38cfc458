/*
 * Reads phone contacts from the SIM phonebook and the device contacts provider into Caller lists.
 * While reading, adjacent rows whose numbers the mask handler treats as equivalent fold into one
 * caller. It then merges those lists with a caller list held elsewhere, either adding new entries
 * or only updating existing ones. The asynchronous readers run the read, merge and sort on an
 * AsyncTask and hand the resulting list to a ReadContactsListener on the main thread. Contact
 * photos load separately through CancelableCallerImageTask on a shared bounded thread pool.
 */
package br.com.fenrofen.rbt.caller;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import br.com.fenrofen.rbt.account.RbtAccountManager;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;

import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CallerLoader {

    /**
     * Pool sizes scale with the core count: with 4 cores the pool keeps 5 threads, may grow to 9,
     * and extra idle threads end after KEEP_ALIVE seconds.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    /**
     * Names threads "AsyncTask #1", "AsyncTask #2" and so on; the atomic counter keeps the numbers
     * unique when threads are created concurrently.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * A ThreadPoolExecutor starts threads beyond the core size only once this queue holds 128
     * tasks; with the queue full and all threads busy, further submissions are rejected with
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    private static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    /**
     * Columns read by readContact; the device query, the URI query and the filtered query all use
     * this same projection.
     */
    private static final String[] PHOTO_PROJECTION = new String[] {
    Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_ID, Phone._ID, Phone._ID, Phone.CONTACT_ID, Phone.PHOTO_URI

    };

    /**
     * Starts the photo load on the shared pool and returns the task, so the caller can call
     * setCancel, for example when the ImageView is reused for another caller before the load ends.
     */
    public static CancelableCallerImageTask setContactImage(ImageView img, Caller caller, int placeholder, boolean isRounded, boolean isSmall) {
        CancelableCallerImageTask task = new CancelableCallerImageTask(img, caller, placeholder, isRounded, isSmall);
        task.executeOnExecutor(THREAD_POOL_EXECUTOR, true);
        return task;
    }


    /**
     * Only rows whose account_type equals the app's account type are read, in the provider's
     * default order, so the folding of adjacent duplicates in readContact follows that order.
     */
    public static ArrayList<Caller> getLocalDeviceCallers(Context context) {
        ArrayList<Caller> callers = new ArrayList<Caller>();

        Uri uri = Phone.CONTENT_URI;
        String[] selectionArgs = {RbtAccountManager.getAccountType(context)};
        Cursor c =
                context.getContentResolver().query(uri, PHOTO_PROJECTION, "account_type = ?",
                        selectionArgs, null);
        readContact(c, callers);
        c.close();
        return callers;
    }

    /**
     * Returns the first caller built from the rows at the given URI, or null when no caller is
     * built.
     */
    public static Caller getCallerByUri(Context context, Uri uri) {
        ArrayList<Caller> callers = new ArrayList<Caller>();

        Cursor c = context.getContentResolver().query(uri, PHOTO_PROJECTION, null, null, null);
        readContact(c, callers);
        c.close();
        if (callers.size() == 0)
            return null;
        else
            return callers.get(0);
    }

    /**
     * Equivalence is decided entirely by the mask handler obtained from RbtPhoneFactory.
     */
    public static boolean isEquivalent(String source, String target) {
        boolean ret = false;

        if (RbtPhoneFactory.getMaskHandlerInstance().areEquivalent(source, target)) {
            return true;
        }

        return ret;
    }

    /**
     * Compares msisdns only; names and ids play no part.
     */
    public static boolean isEquivalent(Caller source, Caller target) {
        return isEquivalent(source.getMsisdn(), target.getMsisdn());
    }

    public static Caller findEquivalentCaller(ArrayList<Caller> contactCallers, Caller callerDb) {
        int pos = findEquivalentButNotTheSame(contactCallers, callerDb);
        if (pos == -1) {
            return null;
        }
        return contactCallers.get(pos);
    }

    /**
     * Returns the index of the first entry matching callerDb's msisdn exactly or by equivalence.
     * It skips callerDb itself by reference, so a caller inside the list finds its duplicate and
     * not itself. Returns -1 when nothing matches.
     */
    public static int findEquivalentButNotTheSame(ArrayList<Caller> contactCallers, Caller callerDb) {
        int i = 0;
        for (Caller caller : contactCallers) {
            if (caller != callerDb) {
                if (caller.getMsisdn().compareTo(callerDb.getMsisdn()) == 0) {
                    return i;
                }
                if (isEquivalent(caller, callerDb)) {
                    return i;
                }
            }
            i++;
        }

        return -1;
    }

    /**
     * Same search without the identity check, so if callerDb is in the list its own index can come
     * back; the exact compareTo runs before the mask handler.
     */
    public static int findEquivalent(ArrayList<Caller> contactCallers, Caller callerDb) {
        int i = 0;
        for (Caller caller : contactCallers) {
            if (caller.getMsisdn().compareTo(callerDb.getMsisdn()) == 0) {
                return i;
            }
            if (isEquivalent(caller, callerDb)) {
                return i;
            }
            i++;
        }

        return -1;
    }

    /**
     * Updates entries of currentList from newList but never appends, so entries found only in
     * newList are dropped.
     */
    private static void overWrite(Context context, ArrayList<Caller> currentList, ArrayList<Caller> newList) {
        merge(context, currentList, newList, false);
    }

    private static void merge(Context context, ArrayList<Caller> currentList, ArrayList<Caller> newList) {
        merge(context, currentList, newList, true);
    }

    /**
     * Mutates currentList in place; being static synchronized, two merges never run at the same
     * time.
     */
    private static synchronized void merge(Context context, ArrayList<Caller> currentList, ArrayList<Caller> newList,
            boolean addNews) {
        for (Caller caller : newList) {
            int pos = findEquivalent(currentList, caller);
            if (pos == -1) {
                if (addNews) {
                    currentList.add(caller);
                }
            } else {


                // An existing image is kept, and the contact id is copied only together with the
                // image, since the large-photo path loads by that id.
                if (currentList.get(pos).getImageUri() == null) {
                    currentList.get(pos).setImageUri(caller.getImageUri());
                    currentList.get(pos).setContactLocalId(caller.getContactLocalId());
                }
                // The raw contact id is always taken from the newer entry.
                currentList.get(pos).setRawContactId(caller.getRawContactId());
                // The longer msisdn wins, e.g. "11999998888" replaces "999998888".
                if (caller.getMsisdn().length() > currentList.get(pos).getMsisdn().length()) {
                    currentList.get(pos).setMsisdn(caller.getMsisdn());
                }

                // The phone number with more digits after cleaning wins, so "(11) 99999-8888"
                // replaces "99999-8888"; a null stored number is always replaced.
                if (currentList.get(pos).getPhoneNumber() == null
                        || PhoneMaskHandler.getCleanNumbers(currentList.get(pos).getPhoneNumber()).length() < PhoneMaskHandler
                                .getCleanNumbers(caller.getPhoneNumber()).length()) {
                    currentList.get(pos).setPhoneNumber(caller.getPhoneNumber());
                }
            }
        }
    }

    /**
     * Callback pair used by the asynchronous readers: onError is called on the background thread,
     * onFinish on the main thread.
     */
    public interface ReadContactsListener {
        public void onFinish(ArrayList<Caller> ret);

        public void onError(Exception e);
    }

    /**
     * Builds a filter that keeps contacts whose number ends in the last four characters of any
     * msisdn in callerDb. For example, msisdns ending 1234 and 5678 give " AND (NUMBER LIKE
     * '%1234'  OR NUMBER LIKE '%5678' )". Each msisdn needs at least four characters for the
     * substring. With an empty callerDb the filter stays null, and every contact with a phone
     * number is read.
     */
    public static void readContactsAndOverWriteWithSelection(Context context, ArrayList<Caller> callerDb,
            ReadContactsListener listener) {
        String select = null;
        boolean first = true;
        for (Caller caller : callerDb) {
            int len = caller.getMsisdn().length();
            // quotes are doubled so the digits stay inside the SQL literal
            String suffix = caller.getMsisdn().substring(len - 4, len).replace("'", "''");
            if (first) {
                first = false;
                select = " AND (" + Phone.NUMBER + " LIKE '%" + suffix + "' ";
            } else {
                select = select + " OR " + Phone.NUMBER + " LIKE '%" + suffix + "' ";
            }
        }
        if (select != null) {
            select = select + ")";
        }
        readContactsAndOverWrite(context, callerDb, listener, select);
    }

    /**
     * Reads without an extra filter.
     */
    public static void readContactsAndMergeAsync(final Context context, final ArrayList<Caller> callerDb,
            final ReadContactsListener listener) {
        readContactsAndMergeAsync(context, callerDb, listener, null);
    }

    /**
     * Reads SIM and device contacts in the background, then updates callerDb in place from them
     * without adding entries. callerDb itself is sorted by name and passed to onFinish. Nothing
     * happens when listener is null. The task runs on AsyncTask's default executor, not
     * THREAD_POOL_EXECUTOR.
     */
    public static void readContactsAndOverWrite(final Context context, final ArrayList<Caller> callerDb,
            final ReadContactsListener listener, final String selection) {
        if (listener == null) {
            return;
        }
        new AsyncTask<Boolean, Boolean, ArrayList<Caller>>() {
            ArrayList<Caller> ret = new ArrayList<Caller>();

            @Override
            protected ArrayList<Caller> doInBackground(Boolean... params) {
                try {
                    readAllContacts(context, ret, selection);
                    overWrite(context, callerDb, ret);
                    orderRet(callerDb);
                } catch (Exception e) {
                    // After onError the background step still returns, and onFinish follows on the
                    // main thread with the list as it stands.
                    listener.onError(e);
                }
                return callerDb;
            }

            @Override
            protected void onPostExecute(ArrayList<Caller> result) {
                super.onPostExecute(result);
                listener.onFinish(result);
            }
        }.execute();
    }

    /**
     * Here the list read from the device is the base: callerDb entries update matching contacts or
     * are appended. The new sorted list, not callerDb, reaches onFinish.
     */
    public static void readContactsAndMergeAsync(final Context context, final ArrayList<Caller> callerDb,
            final ReadContactsListener listener, final String selection) {
        if (listener == null) {
            return;
        }
        new AsyncTask<Boolean, Boolean, ArrayList<Caller>>() {
            ArrayList<Caller> ret = new ArrayList<Caller>();

            @Override
            protected ArrayList<Caller> doInBackground(Boolean... params) {
                try {
                    readAllContacts(context, ret, selection);
                    merge(context, ret, callerDb);
                    orderRet(ret);
                } catch (Exception e) {
                    listener.onError(e);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(ArrayList<Caller> result) {
                super.onPostExecute(result);
                listener.onFinish(result);
            }
        }.execute();
    }

    /**
     * Sorts in place, ignoring case through toLowerCase, and returns the same list.
     */
    private static ArrayList<Caller> orderRet(ArrayList<Caller> ret) {
        Collections.sort(ret, new Comparator<Caller>() {
            @Override
            public int compare(Caller lhs, Caller rhs) {
                return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
            }

        });
        return ret;
    }

    /**
     * SIM contacts are added first and device contacts after them; rows from the two sources are
     * never folded into each other.
     */
    public static void readAllContacts(Context context, ArrayList<Caller> ret, String selection) {
        readContactsFromSim(context, ret);
        readContacts(context, ret, Phone.CONTENT_URI, selection);
    }

    /**
     * Reads the SIM phonebook through the icc/adn provider, sorted by name, into ret.
     */
    public static void readContactsFromSim(Context context, ArrayList<Caller> ret) {
        long start = SystemClock.uptimeMillis();
        Cursor c = null;
        Uri uri = Uri.parse("content://icc/adn");
        ContentResolver resolver = context.getContentResolver();
        c = resolver.query(uri, null, null, null, "name" + " ASC");
        // No SIM, or no SIM phonebook provider: there are no SIM contacts to read.
        if (c == null) {
            return;
        }

        c.moveToFirst();

        String msisdn;
        String name;
        String lastDDD = null;
        Caller caller = null;
        // loop around cursor checking for duplicates etc...
        while (c.isAfterLast() == false) {
            msisdn = c.getString(c.getColumnIndex("number"));
            name = c.getString(c.getColumnIndex("name"));
            String ddd = PhoneMaskHandler.getCleanNumbers(msisdn);
            // A row starts a new caller unless its cleaned number is equivalent to the previous
            // row's, and a null cleaned number always starts one. Only adjacent rows are compared,
            // so equivalent numbers that sit apart in the sort order stay separate callers.
            if (lastDDD == null || ddd == null || (isEquivalent(lastDDD, ddd) == false)) {
                caller = new Caller();
                caller.setMsisdn(msisdn);
                caller.setPhoneNumber(msisdn);
                caller.setName(name);
                ret.add(caller);
            } else {
                // For a folded row only a longer number replaces the stored phone number; name and
                // msisdn stay from the first row.
                if (caller.getPhoneNumber() != null && msisdn.length() > caller.getPhoneNumber().length()) {
                    caller.setPhoneNumber(msisdn);
                }
            }
            lastDDD = ddd;
            c.moveToNext();

        }
        c.close();
        // Logs the elapsed uptime in milliseconds.
        Log.d("END", "TimeForContacts " + (SystemClock.uptimeMillis() - start) + " ms");

    }

    /**
     * Walks the whole cursor from its first row, appending one caller for each run of adjacent
     * rows with equivalent numbers. The cursor is left open for the caller to close.
     */
    private static void readContact(Cursor phone, ArrayList<Caller> ret) {
        String msisdn;
        String name;
        String lastDDD = null;
        phone.moveToFirst();
        Caller caller = null;
        // loop around cursor checking for duplicates etc...
        while (phone.isAfterLast() == false) {
            msisdn = phone.getString(phone.getColumnIndex(Phone.NUMBER));
            name = phone.getString(phone.getColumnIndex(Phone.DISPLAY_NAME));
            Uri imageUri = null;
            // A photo id of zero or less means no photo and leaves the image URI null; otherwise
            // the URI points at the Data row holding the photo.
            long photo_id = phone.getInt(phone.getColumnIndex(Phone.PHOTO_ID));
            String contactId = phone.getString(phone.getColumnIndex(Phone.CONTACT_ID));
            String rawContactId = phone.getString(phone.getColumnIndex(Phone._ID));

            if (photo_id > 0) {
                imageUri = ContentUris.withAppendedId(Data.CONTENT_URI, photo_id);
            }

            String ddd = PhoneMaskHandler.getCleanNumbers(msisdn);
            if (lastDDD == null || ddd == null || (isEquivalent(lastDDD, ddd) == false)) {
                caller = new Caller();
                caller.setMsisdn(msisdn);
                caller.setPhoneNumber(msisdn);
                caller.setName(name);
                caller.setRawContactId(rawContactId);
                caller.setContactLocalId(contactId);
                caller.setImageUri(imageUri);
                ret.add(caller);
            } else {
                // A folded row replaces the name and phone number with its own but keeps the first
                // row's msisdn and ids. It supplies the image and contact id only if the first row
                // had no photo.
                caller.setName(name);
                caller.setPhoneNumber(msisdn);
                if (caller.getImageUri() == null && imageUri != null) {
                    caller.setContactLocalId(contactId);
                    caller.setImageUri(imageUri);
                }
            }
            lastDDD = ddd;
            phone.moveToNext();

        }
    }

    /**
     * HAS_PHONE_NUMBER is prepended as a bare condition, so any selection passed here must begin
     * with a connective such as " AND", as readContactsAndOverWriteWithSelection builds it; null
     * means no extra filter. Rows come sorted by display name, which keeps one contact's numbers
     * adjacent for folding.
     */
    public static void readContacts(Context context, ArrayList<Caller> ret, Uri uri, String selection) {
        long start = SystemClock.uptimeMillis();
        if (selection == null) {
            selection = "";
        }
        selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + selection;
        Cursor phone =
                context.getContentResolver().query(uri, PHOTO_PROJECTION, selection, null,
                        Phone.DISPLAY_NAME + " ASC");

        readContact(phone, ret);
        phone.close();
        Log.d("END", "TimeForContacts " + (SystemClock.uptimeMillis() - start) + " ms");
    }

    /**
     * Loads a caller's photo off the main thread and puts it, or the placeholder, into the
     * ImageView. The cancel flag is checked before and after the slow steps and again in
     * onPostExecute, so a cancelled task never touches the view.
     */
    public static class CancelableCallerImageTask extends AsyncTask<Boolean, Boolean, Boolean> {

        private boolean cancel = false;
        private ImageView img;
        private Caller caller;
        private int placeholder;
        private Bitmap photo;
        private boolean isRounded;
        private boolean isSmall;
        /**
         * Taken from the view at construction so the background step can reach a ContentResolver.
         */
        private Context context;

        public CancelableCallerImageTask(ImageView img, Caller caller, int placeholder, boolean isRounded, boolean isSmall) {
            this.img = img;
            this.caller = caller;
            this.placeholder = placeholder;
            this.isRounded = isRounded;
            this.isSmall = isSmall;
            this.context = img.getContext();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean ret = false;
            // Without an image URI nothing loads and the result stays false, which leads to the
            // placeholder.
            if (caller.getImageUri() != null) {
                try {

                    if (cancel) {
                        return false;
                    }

                    // Small loads read the bitmap straight from the caller's image URI. Large
                    // loads open the contact's photo stream by contact id with high resolution
                    // preferred, so they need a numeric contactLocalId; Long.valueOf throws
                    // otherwise, which lands in the catch.
                    if (isSmall) {
                        photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), caller.getImageUri());
                        ret = true;
                    } else {
                        InputStream contactPhotoStream =
                                ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(
                                        ContactsContract.Contacts.CONTENT_URI, Long.valueOf(caller.getContactLocalId())), true);

                        if (contactPhotoStream != null) {
                            if (cancel) {
                                contactPhotoStream.close();
                                return false;
                            }

                            photo = BitmapFactory.decodeStream(contactPhotoStream);
                            if (cancel) {
                                contactPhotoStream.close();
                            } else {
                                contactPhotoStream.close();
                                ret = true;
                            }
                        }
                    }
                    // Rounding runs only on a loaded photo of an uncancelled task.
                    if (photo != null && cancel == false && isRounded) {
                        photo = Util.getRoundedCornerBitmap(photo);
                    }

                } catch (Exception e) {
                    // Any failure leaves the result false, so the placeholder is shown.
                    e.printStackTrace();
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A cancelled task leaves the view as it is, whatever it now shows.
            if (cancel) {
                return;
            }

            if (result) {
                img.setImageBitmap(photo);
            } else if (placeholder != -1) {
                img.setImageResource(placeholder);
            }
        }



        /**
         * Only sets the flag; a load already inside a blocking call finishes first, and its result
         * is then discarded.
         */
        public void setCancel(boolean cancel) {
            this.cancel = cancel;
        }

    }

}
