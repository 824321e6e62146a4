/*
 * Background job that downloads the cross script for a stored site. scheduleJob queues the job
 * with any network and a 30-second minimum delay. onStartJob returns early when no site needs a
 * script; otherwise it starts SyncThread. The thread waits while another plan download is loading,
 * then looks the site up again and runs a PlanDownloadTask. The listener saves the result and
 * finishes the job. The running flag and downloadTask are shared between the thread, the listener
 * and onStopJob.
 */
package com.solravex.tesalocklibrary;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.sql.SQLException;

public class JobDownloadCrossScript extends JobService {
    private PlanDownloadTask downloadTask;
    private SyncThread syncThread = null;
    private boolean running = false;

    static void scheduleJob(Context context) {
        // JobScheduler exists only from API 21, so on older systems nothing is scheduled.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        ComponentName serviceName = new ComponentName(context, JobDownloadCrossScript.class);
        // A fixed id means scheduling again replaces the pending job with this id instead of
        // adding another.
        int jobId = 18;
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(30*1000);
        JobScheduler scheduler = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        if(DataBaseHelper.findSiteNeedingCrossScript(getBaseContext()) == null) {
            // Returning false tells the system no work is pending, so no jobFinished call is
            // expected.
            return false;
        }

        running = true;
        syncThread = new SyncThread(jobParameters);
        syncThread.start();
        // Returning true means the work continues on the thread, which must end with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A job stopped while work is in progress asks to be rescheduled.
        boolean retry = running;

        if(running && downloadTask != null) {
            if(!downloadTask.isCancelled())
                downloadTask.cancel(true);
        }

        if(syncThread != null && !syncThread.isInterrupted())
            syncThread.interrupt();

        jobFinished(params, retry);
        return retry;
    }

    private class SyncThread extends Thread {
        final JobParameters jobParameters;

        public SyncThread(JobParameters jobParameters) {
            this.jobParameters = jobParameters;
        }
        @Override
        public void run() {
            // Checked again because the site state may have changed between onStartJob and the
            // thread starting.
            if(DataBaseHelper.findSiteNeedingCrossScript(getBaseContext()) == null) {
                running = false;
                jobFinished(jobParameters, false);
                return;
            }

            running = true;
            boolean cancelled = false;
            // Polls the shared loading flag every 2 seconds, so this download only starts once
            // other plan downloads finish. An interrupt only sets cancelled; the loop still waits
            // for the flag to clear before the thread returns.
            while(PlanDownloadTask.isLoading().get()) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    cancelled = true;
                }
            }

            if(cancelled)
                return;

            final DatabaseSite databaseSite = DataBaseHelper.findSiteNeedingCrossScript(getBaseContext());

            if(databaseSite == null) {
                running = false;
                jobFinished(jobParameters, false);
                return;
            }

            // Nothing to download when the script is already loaded or no link is stored.
            if(databaseSite.getHasLoadedCrossScript() || databaseSite.getCrossScriptLink() == null) {
                running = false;
                jobFinished(jobParameters, false);
                return;
            }

            downloadTask = new PlanDownloadTask(databaseSite, databaseSite.getCrossScriptLink());
            downloadTask.setPlanListener(new PlanDownloadTask.PlanListener() {
                @Override
                public void onPlanReceived(byte[] data) {
                    DataBaseHelper helper = new DataBaseHelper(getBaseContext());

                    try {
                        // The site is read again by remote id because it may have changed during
                        // the download. It is saved only if it is still active and still has a
                        // link.
                        DatabaseSite site = helper.findActiveSiteByRemoteId(databaseSite.getRemoteId());
                        if(site != null && site.getCrossScriptLink() != null) {
                            // An empty download keeps the existing script, but the site is still
                            // marked as loaded and its link is cleared.
                            if(data.length > 0)
                                site.setCrossScript(data);

                            site.setHasLoadedCrossScript(true);
                            site.setCrossScriptLink(null);

                            helper.saveSite(site);
                        }

                        jobFinished(jobParameters, false);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // A database failure finishes the job with a reschedule request.
                        jobFinished(jobParameters, true);
                    }

                    running = false;
                }

                @Override
                public void onError() {
                    // Download errors also request a reschedule, so the attempt is made again
                    // later.
                    jobFinished(jobParameters, true);
                    running = false;
                }
            });
            downloadTask.execute();
        }
    }
}
