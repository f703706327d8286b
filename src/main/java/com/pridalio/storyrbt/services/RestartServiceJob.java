package com.pridalio.storyrbt.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * The job Utils.scheduleJob schedules: it starts BackgroundService again. BackgroundService puts
 * itself in the foreground in onCreate, so it is started as a foreground service.
 */
public class RestartServiceJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // The application context is used because the job's own context ends with the job.
        Intent service = new Intent(getApplicationContext(), BackgroundService.class);
        // This must be a foreground start, since BackgroundService enters the foreground itself in
        // onCreate.
        ContextCompat.startForegroundService(getApplicationContext(), service);
        // Returning false means the work is done and no jobFinished call will follow.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
