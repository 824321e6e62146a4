/*
 * Background job that uploads stored lock opening reports. scheduleJob queues it with id 12, any
 * network and a 30-second minimum delay. onStartJob reads the pending reports and, if there are
 * any, uploads them with OpeningsUploadTask. The job then ends through the listener: reports are
 * deleted and the job finished on success, or the job is rescheduled on failure.
 */
package com.solravex.tesalocklibrary;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

public final class JobReportLockData extends JobService {
    private OpeningsUploadTask reportTask;
    private boolean running = false;

    /**
     * Does nothing below API 21, where JobScheduler is unavailable.
     */
    static void scheduleJob(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        ComponentName serviceName = new ComponentName(context, JobReportLockData.class);
        int jobId = 12;
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(30*1000);
        JobScheduler scheduler = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());
    }
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        running = true;

        final ArrayList openings = DataBaseHelper.getOpeningReports(getBaseContext());
        if(openings.size() > 0) {
            reportTask = new OpeningsUploadTask(openings);
            reportTask.setListener(new OpeningsUploadTask.UploadListener() {
                @Override
                public void onSuccess() {
                    // Deletes exactly the uploaded list, so reports stored while the upload was
                    // running stay for the next run.
                    DataBaseHelper.deleteOpeningReports(getBaseContext(), openings);
                    jobFinished(jobParameters, false);
                    running = false;
                }

                @Override
                public void onFailure() {
                    running = false;
                    jobFinished(jobParameters, true);
                }
            });

            reportTask.execute();
            return true;
        }
        // No reports means no work, so the system does not wait for jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A stop during an upload requests a reschedule and cancels the running task.
        boolean retry = running;

        if(running && reportTask != null) {
            if(!reportTask.isCancelled())
                reportTask.cancel(true);
        }

        jobFinished(params, retry);
        return retry;
    }


}
