package br.com.fenrofen.rbt;

import android.app.job.IJobCallback;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.os.Binder;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part that Robolectric's JobScheduler leaves out: the work enqueued for a job waits in
 * the job's queue until the job runs, which dequeues it through its parameters.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class DeviceJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private final Map<Integer, List<JobWorkItem>> work = new HashMap<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        work.computeIfAbsent(job.getId(), id -> new ArrayList<>()).add(item);
        return super.enqueue(job, item);
    }

    /** The callback of a run of the job: it hands out the work enqueued until now, in order. */
    static IBinder run(JobScheduler scheduler, int jobId) {
        List<JobWorkItem> queue = ((DeviceJobs) Shadow.extract(scheduler)).work.remove(jobId);
        Binder callback = new Binder();
        callback.attachInterface(new IJobCallback.Default() {
            @Override
            public JobWorkItem dequeueWork(int id) {
                return queue == null || queue.isEmpty() ? null : queue.remove(0);
            }

            @Override
            public boolean completeWork(int id, int workId) {
                return true;
            }
        }, IJobCallback.Stub.DESCRIPTOR);
        return callback;
    }
}
