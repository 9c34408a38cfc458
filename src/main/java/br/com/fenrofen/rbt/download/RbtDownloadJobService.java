/*
 * JobScheduler route for queuing tone downloads on API 26 and later. scheduleDownloadJobService
 * adds one work item per tone to a single fixed job that needs any network. onStartJob starts
 * RbtDownloadManagerService if it is not running, then drains every queued item and passes each
 * tone to enqueueDownload. onStopJob stops the manager service.
 */
package br.com.fenrofen.rbt.download;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import br.com.fenrofen.rbt.dataprovider.model.Tone;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RbtDownloadJobService extends JobService {

    /**
     * One fixed id means each enqueue call adds its work item to the same job rather than creating
     * a new one.
     */
    public static final int JOB_ID = 2548521;


    public RbtDownloadJobService() {
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onStartJob(JobParameters params) {

        // The manager service is started before any tone is handed to it.
        if (!RbtDownloadManagerService.isRunning()) {
            RbtDownloadManagerService.startService(getApplicationContext());
        }

        // Each tone comes in its own ENQUEUE_DOWNLOAD work item, queued by scheduleDownloadJobService;
        // the transient extras hold only the last tone scheduled.
        JobWorkItem work;
        while ((work = params.dequeueWork()) != null) {
            Tone tone = (Tone) work.getIntent().getSerializableExtra(RbtDownloadManagerService.EXTRA_TONE);
            RbtDownloadManagerService.enqueueDownload(
                    getBaseContext(),
                    tone);
            // Each item is completed right after its tone is handed over, so it is not delivered
            // again.
            params.completeWork(work);
        }

        // The downloads are handed to the manager service, and no work is left, so the job is done
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        // When the system stops the job, the manager service is stopped as well.
        RbtDownloadManagerService.stopService(getApplicationContext());

        return false; // false because job is completed and wont be rescheduled
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void scheduleDownloadJobService(Context context, Tone tone) {
        JobInfo.Builder jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, RbtDownloadJobService.class));
        jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Not persisted, so queued work does not survive a device reboot.
        jobInfo.setPersisted(false);

        Bundle bundle = new Bundle();
        bundle.putSerializable(RbtDownloadManagerService.EXTRA_TONE, tone);

        jobInfo.setTransientExtras(bundle);

        JobInfo build = jobInfo.build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.enqueue(build, createJobWorkItem(context,tone));
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static JobWorkItem createJobWorkItem(Context context, Tone tone) {
        // The intent only carries the tone: onStartJob reads the EXTRA_TONE extra and ignores the
        // component and the ENQUEUE_DOWNLOAD action.
        final Intent intent = new Intent(context, RbtDownloadManagerService.class);
        intent.setAction(RbtDownloadManagerService.ENQUEUE_DOWNLOAD);
        intent.putExtra(RbtDownloadManagerService.EXTRA_TONE, tone);

        return new JobWorkItem(intent);
    }
}
