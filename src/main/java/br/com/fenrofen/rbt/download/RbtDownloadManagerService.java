/*
 * Runs tone downloads one at a time in a started service, keeps their state in
 * DownloadDbController, and relays progress as local broadcasts and a notification. The static
 * helpers send ENQUEUE_DOWNLOAD or CANCEL_DOWNLOAD intents, and onStartCommand turns them into
 * enqueue or cancel calls on the shared downloadTasks list. startNext picks the first ENQUEUED or
 * DOWNLOADING task and runs its HTTP request on a thread pool. The HttpDownload listener calls
 * back into sendStart, publishProgress, sendSuccess, sendFail and sendCanceled. The final three
 * record the state, clear currentTask and call startNext, so the queue moves on without further
 * intents.
 */
package br.com.fenrofen.rbt.download;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoDownload;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.requests.RBTRequest;

import com.fenrofen.lib.http.download.DownloadData;
import com.fenrofen.lib.http.download.http.DownloadListener;
import com.fenrofen.lib.http.download.http.HttpDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.fenrofen.lib.http.download.broadcast.BroadcastConstants;
import br.com.fenrofen.rbt.application.RbtApplication;

public class RbtDownloadManagerService extends Service {

    /**
     * Id of the foreground notification posted in onCreate on Android O and later.
     */
    public static final int DOWNLOAD_NOTIFICATION_ID = 3723;
    public static final String LOCAL_BROADCAST_SHOW_DIALOG_DOWNLOAD_ERROR = "br.com.fenrofen.rbt.tone.ToneBaseListItem.LOCAL_BROADCAST_SHOW_DIALOG_DOWNLOAD_ERROR";

    public static final String EXTRA_TONE = "EXTRA_TONE";
    public static final String ENQUEUE_DOWNLOAD = "ENQUEUE_DOWNLOAD";
    public static final String CANCEL_DOWNLOAD = "CANCEL_DOWNLOAD";
    /**
     * Static flag set by startService and cleared by stopService or onDestroy; enqueueDownload and
     * cancelDownload start the service without setting it.
     */
    private static boolean running;

    /**
     * Created lazily by the first updateNotification call that finds a task with a tone.
     */
    DownloadNotificationManager downloadNotificationManager;
    /**
     * Null until the first onStartCommand loads it from the database; finished, failed and
     * canceled tasks stay in it, and findNex skips them.
     */
    private ArrayList<DownloadTask> downloadTasks;

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(intent);
    }

    protected void sendCanceled(DownloadData downloadData, int progress, int total) {
        Intent intent = new Intent(BroadcastConstants.INTENT_DOWNLOAD_CANCELLED);
        intent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_DATA, downloadData);
        intent.putExtra(BroadcastConstants.EXTRA_PROGRESS_STATUS, progress);
        intent.putExtra(BroadcastConstants.EXTRA_FILE_SIZE, total);
        sendLocalBroadcast(intent);

        // The state is persisted before currentTask is cleared, so startNext can pick the next
        // ENQUEUED task without finding this one again.
        updateTask(downloadData, DaoDownload.DownloadState.CANCELED);
        updateNotification(downloadData.getDownloadId(), progress, total);
        currentTask = null;
        startNext();
    }

    protected void sendStart(DownloadData downloadData, int total) {
        Intent intent = new Intent(BroadcastConstants.INTENT_DOWNLOAD_START);
        intent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_DATA, downloadData);
        intent.putExtra(BroadcastConstants.EXTRA_FILE_SIZE, total);
        sendLocalBroadcast(intent);

        // Marks the task DOWNLOADING in memory and in the database, so a task interrupted
        // mid-download is stored with that state.
        updateTask(downloadData, DaoDownload.DownloadState.DOWNLOADING);
        updateNotification(downloadData.getDownloadId(), 0, total);
    }

    protected void sendFail(DownloadData downloadData,
                            int responseCode,
                            String errorMessage,
                            int progress,
                            int total) {
        Intent intent = new Intent(BroadcastConstants.INTENT_DOWNLOAD_FAIL);
        intent.putExtra(BroadcastConstants.EXTRA_PROGRESS_STATUS, progress);
        intent.putExtra(BroadcastConstants.EXTRA_FILE_SIZE, total);
        intent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_DATA, downloadData);
        intent.putExtra(BroadcastConstants.EXTRA_RESPONSE_CODE, responseCode);
        intent.putExtra(BroadcastConstants.EXTRA_ERROR_MESSAGE, errorMessage);
        sendLocalBroadcast(intent);


        updateTask(downloadData, DaoDownload.DownloadState.FAILED);
        updateNotification(downloadData.getDownloadId(), progress, total, true);
        // Stops the HTTP transfer of the running task before the queue moves on.
        currentTask.cancel();
        showDialogDownloadError();
        // updateTask only changes the first task with this id; the loop marks every task sharing
        // the id, such as a tone enqueued twice, as FAILED.
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getDownloadId().equals(currentTask.getDownloadId())) {
                downloadTasks.get(i)
                        .setDownloadState(DaoDownload.DownloadState.FAILED);
            }
        }

        currentTask = null;
        startNext();
    }

    protected void sendSuccess(DownloadData downloadData, int total) {
        Intent intent = new Intent(BroadcastConstants.INTENT_DOWNLOAD_SUCCESS);
        intent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_DATA, downloadData);
        intent.putExtra(BroadcastConstants.EXTRA_FILE_SIZE, total);
        updateTask(downloadData, DaoDownload.DownloadState.COMPLETED);
        updateNotification(downloadData.getDownloadId(), total, total);
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getDownloadId().equals(currentTask.getDownloadId())) {
                downloadTasks.get(i)
                        .setDownloadState(DaoDownload.DownloadState.COMPLETED);
            }
        }
        // Clearing currentTask is what lets startNext run a new task, because startNext does
        // nothing while currentTask is set.
        currentTask = null;
        startNext();
        // The success broadcast goes out after startNext, so the next task may already have begun
        // when receivers see it.
        sendLocalBroadcast(intent);
    }

    protected void publishProgress(DownloadData downloadData, int progress, int total) {
        Intent intent = new Intent(BroadcastConstants.INTENT_DOWNLOAD_PROGRESS);
        intent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_DATA, downloadData);
        intent.putExtra(BroadcastConstants.EXTRA_PROGRESS_STATUS, progress);
        intent.putExtra(BroadcastConstants.EXTRA_FILE_SIZE, total);
        sendLocalBroadcast(intent);

        updateNotification(downloadData.getDownloadId(), progress, total);
    }

    /**
     * Linear search by download id, which equals the tone id for tasks built from a Tone; returns
     * the first match or null.
     */
    private DownloadTask findById(String id) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getDownloadId().compareTo(id) == 0) {
                return downloadTasks.get(i);
            }
        }
        return null;
    }

    private void updateTask(DownloadData downloadData, DaoDownload.DownloadState state) {
        DownloadTask task = findById(downloadData.getDownloadId());
        // The task is looked up, not passed in, so the DownloadData received from the callback
        // only supplies the id.
        task.setDownloadState(state);
        DownloadDbController.getInstance(getApplicationContext())
                .insertOrUpdateDownload(task);
    }

    /**
     * Returns the first ENQUEUED or DOWNLOADING task in list order, so tasks run in the order they
     * were added or loaded from the database.
     */
    private DownloadTask findNex() {
        for (int i = 0; i < downloadTasks.size(); i++) {
            DownloadTask downloadTask = downloadTasks.get(i);
            if (downloadTask.getDownloadState() == DaoDownload.DownloadState.ENQUEUED
                    || downloadTask.getDownloadState()==DaoDownload.DownloadState.DOWNLOADING) {
                return downloadTasks.get(i);
            }
        }
        return null;
    }

    /**
     * The single task whose request is running; null means the queue is idle and startNext may
     * launch another.
     */
    private DownloadTask currentTask;

    private DownloadTask findTaskById(String downloadId) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getDownloadId().compareTo(downloadId) == 0) {
                return downloadTasks.get(i);
            }
        }
        return null;
    }

    /**
     * Nothing happens while a task is running or the list is empty. When no runnable task is left,
     * the service stops only on Android O and later, where it runs in the foreground.
     */
    private void startNext() {
        if (downloadTasks.size() > 0 && currentTask == null) {
            currentTask = findNex();
            if (currentTask != null) {
                currentTask.execute();
            } else {
                boolean shouldStopService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
                if (shouldStopService) {
                    stopService(getApplicationContext());
                }
            }
        }
    }

    /**
     * Cancels the running transfer when it belongs to this tone, then drops every task for the
     * tone; it does not call startNext itself.
     */
    public void cancel(Tone tone) {
        if (currentTask != null
                && currentTask.getDownloadId().compareTo(tone.getId()) == 0) {
            currentTask.cancel();
            currentTask = null;
        }
        remove(tone);
    }

    public void remove(Tone tone) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            // Each matching task has its transfer canceled and is deleted from both the list and
            // the database.
            if (downloadTasks.get(i).getDownloadId().compareTo(tone.getId()) == 0) {
                downloadTasks.get(i).cancel();
                remove(i);
            }
        }
    }

    private void remove(int index) {
        DownloadTask task = downloadTasks.remove(index);
        DownloadDbController.getInstance(getApplicationContext())
                .removeDownload(task);
    }


    private boolean findToneInDownloadTasks(String id) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getDownloadId().compareTo(id) == 0) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The queue is rebuilt from the database only once per service instance; ENQUEUED records
        // become tasks again.
        if (downloadTasks == null) {
            downloadTasks = new ArrayList<>();
            List<RbtDownloadData> items = DownloadDbController.getInstance(getApplicationContext())
                    .selectDownloads();
            for (RbtDownloadData data : items) {
                if (data.getDownloadState().equals(DaoDownload.DownloadState.ENQUEUED)) {
                    DownloadTask task = new DownloadTask(data);
                    downloadTasks.add(task);
                }
                // A record stored as DOWNLOADING is not turned back into a task here; it goes
                // through cancel instead.
                if (data.getDownloadState().equals(DaoDownload.DownloadState.DOWNLOADING)) {
                    if (!findToneInDownloadTasks(data.getTone().getId())) {
                        cancel(data.getTone());
                    }
                }
            }
        }
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Tone tone = (Tone) intent.getSerializableExtra(EXTRA_TONE);
            if (action.compareTo(ENQUEUE_DOWNLOAD) == 0) {
                enqueue(tone);
            } else if (action.compareTo(CANCEL_DOWNLOAD) == 0) {
                cancel(tone);
            }
        } else {
            startNext();
        }
        // START_STICKY asks the system to recreate the service with a null intent after it is
        // killed, and that intent resumes the queue.
        return Service.START_STICKY;
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, RbtDownloadManagerService.class));
        // running is set as soon as the start is requested, before onCreate runs.
        running = true;
    }


    public static void enqueueDownload(Context context, Tone tone) {
        Intent intent = new Intent(context, RbtDownloadManagerService.class);
        intent.setAction(ENQUEUE_DOWNLOAD);
        intent.putExtra(EXTRA_TONE, tone);
        context.startService(intent);
    }

    public static void cancelDownload(Context context, Tone tone) {
        Intent intent = new Intent(context, RbtDownloadManagerService.class);
        intent.setAction(CANCEL_DOWNLOAD);
        intent.putExtra(EXTRA_TONE, tone);
        context.startService(intent);
    }

    private void enqueue(Tone tone) {
        // A new task is always added, even when the tone is already queued.
        DownloadTask task = new DownloadTask(tone);
        task.setDownloadState(DaoDownload.DownloadState.ENQUEUED);
        downloadTasks.add(task);
        DownloadDbController.getInstance(getApplicationContext())
                .insertOrUpdateDownload(task);
        startNext();
    }

    public static String createFilePath(Tone tone, Context context) {
        // For example, a tone named "Song" maps to downloads/Song.mp3 under the app's external
        // files directory.
        File file = new File(context.getExternalFilesDir(null), "downloads");
        return new File(file, tone.getName() + ".mp3").getAbsolutePath();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later the service goes to the foreground with a notification on the
        // channel RbtApplication defines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), RbtApplication.DOWNLOAD_NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.drawable.rbt_ic_push_small)
                    .setWhen(System.currentTimeMillis())
                    .setTicker("Download Manager Service")
                    .build();
            startForeground(DOWNLOAD_NOTIFICATION_ID, notification);
        }
    }


    private void showDialogDownloadError() {
        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_SHOW_DIALOG_DOWNLOAD_ERROR);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(intent);
    }

    private void updateNotification(String downloadId, int progress, int total) {
        updateNotification(downloadId, progress, total, false);
    }

    /**
     * The first call only creates the notification at 0% and ignores the progress passed in. Later
     * calls scale the progress to a percentage: 250 of 1000 gives 25, and sendDownloadFail's 0 of
     * 1 gives 0.
     */
    private void updateNotification(String downloadId, int progress, int total, boolean showErrorIcon) {
        DownloadTask task = findTaskById(downloadId);
        if (downloadNotificationManager == null) {
            if(task != null && task.getTone() != null) {
                downloadNotificationManager = new DownloadNotificationManager(getApplicationContext());
                downloadNotificationManager.createNotification(task.getTone(), 0);
            }
        } else {
            int progressTo100 = progress * 100 / total;
            if (task != null) {
                downloadNotificationManager.updateNotification(
                        task.getTone(),
                        progressTo100,
                        showErrorIcon);
            }
        }
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, RbtDownloadManagerService.class));
        running = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * A queue entry that extends the stored download record, so the same object is both run and
     * written through DownloadDbController.
     */
    private class DownloadTask extends RbtDownloadData {

        public static final String DOWNLOAD_MANAGER_FAIL = "br.com.imusca.rbt.download.downloadManager.DOWNLOAD_MANAGER_FAIL";
        private HttpDownload httpDownload;

        /**
         * Rebuilds a task from a stored record with its tone, download data and saved state.
         */
        DownloadTask(RbtDownloadData data) {
            tone = data.tone;
            downloadData = data.downloadData;
            setDownloadState(data.getDownloadState());
        }

        /**
         * Sets the download id to the tone id, which is why cancel and remove can match tasks by
         * tone.getId().
         */
        DownloadTask(Tone tone) {
            this.tone = tone;
            downloadData = new DownloadData();
            downloadData.setFilePath(createFilePath(tone, getApplicationContext()));
            downloadData.setDownloadUrl(tone.getFullTrackInfo().getToneDownloadUrl());
            downloadData.setDownloadId(tone.getId());
        }

        /**
         * Starts the work asynchronously and always returns null; the outcome arrives only through
         * the listener or sendDownloadFail.
         */
        Boolean execute() {

            AsyncTask<Boolean, Boolean, Boolean> asyncTask;
            asyncTask = new AsyncTask<Boolean, Boolean, Boolean>() {
                @Override
                protected Boolean doInBackground(Boolean... values) {

                    HashMap headers = RBTRequest.createDefaultHeaders(getApplicationContext());
                    String msisdn = UserController.getInstance().getMsisdn();
                    // The msisdnRBT header is the country-code string resource followed by the
                    // user's msisdn.
                    headers.put("msisdnRBT", RbtDownloadManagerService.this.getApplication().getString(R.string.rbt_country_code)+msisdn);
                    headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.3.3; en-us; GT-I9000B Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
                    downloadData.setHeaders(headers);

                    // The URL is read again from the tone, so a task restored from the database
                    // uses the tone's current URL.
                    String downloadUrl = tone.getFullTrackInfo().getToneDownloadUrl();
                    downloadData.setDownloadUrl(downloadUrl);
                    httpDownload = HttpDownload.create(downloadData, getApplicationContext());
                    httpDownload.setDownloadListener(new DownloadListener() {
                        @Override
                        public void sendCanceled(DownloadData downloadData, int progress, int total) {
                            RbtDownloadManagerService.this.sendCanceled(downloadData, progress, total);
                        }

                        @Override
                        public void sendStart(DownloadData downloadData, int total) {
                            RbtDownloadManagerService.this.sendStart(downloadData, total);
                        }

                        @Override
                        public void sendFail(DownloadData downloadData, int responseCode, String errorMessage, int progress, int total) {
                            RbtDownloadManagerService.this.sendFail(downloadData, responseCode, errorMessage, progress, total);
                        }

                        @Override
                        public void sendSuccess(DownloadData downloadData, int total) {
                            RbtDownloadManagerService.this.sendSuccess(downloadData, total);
                        }

                        @Override
                        public void publishProgress(DownloadData downloadData, int progress, int total) {
                            RbtDownloadManagerService.this.publishProgress(downloadData, progress, total);
                        }
                    });
                    // Sends the start state with a total of 1 before the request runs, so the task
                    // is marked DOWNLOADING and gets a notification even if the request fails
                    // right away.
                    RbtDownloadManagerService.this.sendStart(downloadData, 1);
                    httpDownload.sendRequest();
                    if (httpDownload.getResponseHeaders() == null) {
                        // Once HttpDownload's sendFail has reported it, this task is no longer current.
                        if (currentTask == DownloadTask.this) sendDownloadFail();
                        return null;
                    } else {
                        // A Content-Type that contains "html", in any case, ends the work here,
                        // before the status code is checked; an error page still fails the task.
                        List<String> contentType = (List<String>) httpDownload.getResponseHeaders().get("Content-Type");
                        if (contentType != null) {
                            for (String tipo : contentType) {
                                if (tipo.toLowerCase().contains("html")) {
                                    if (httpDownload.getResponseCode() != 200) sendDownloadFail();
                                    return null;
                                }
                            }
                        }
                        // With no HTML content type, any status other than 200 fails the task; a
                        // 200 leaves completion to the listener callbacks.
                        if (httpDownload.getResponseCode() != 200) {
                            sendDownloadFail();
                            return null;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean downloadSuccessfull) {
                    super.onPostExecute(downloadSuccessfull);
                }
            };
            asyncTask.executeOnExecutor(RBTRequest.DOWNLOAD_THREAD_POOL_EXECUTOR);
            return null;
        }

        void cancel() {
            // httpDownload is only set once doInBackground runs, so canceling earlier does
            // nothing.
            if (httpDownload != null) {
                httpDownload.cancelDownload();
            }
        }

        /**
         * Uses its own broadcast action, separate from the library fail broadcast sent by
         * sendFail. Like sendFail, it then clears currentTask and starts the next task.
         */
        private void sendDownloadFail() {
            Intent intent = new Intent();
            intent.setAction(DOWNLOAD_MANAGER_FAIL);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(intent);

            // This task is persisted directly; the loop below marks in-memory tasks whose id
            // matches currentTask.
            setDownloadState(DaoDownload.DownloadState.FAILED);
            DownloadDbController.getInstance(getApplicationContext())
                    .insertOrUpdateDownload(this);
            for (int i = 0; i < downloadTasks.size(); i++) {
                if (downloadTasks.get(i).getDownloadId().equals(currentTask.getDownloadId())) {
                    downloadTasks.get(i)
                            .setDownloadState(DaoDownload.DownloadState.FAILED);
                }
            }
            showDialogDownloadError();
            // Progress 0 of total 1 shows the notification at 0% with the error icon.
            updateNotification(downloadData.getDownloadId(), 0, 1, true);
            currentTask = null;
            startNext();
        }
    }
}
