package com.pridalio.storyrbt.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridalio.storyrbt.common.Utils;

/**
 * Receives the "restartservice" broadcast BackgroundService sends when it is destroyed and
 * schedules RestartServiceJob, which starts the service again.
 */
public class Restarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.scheduleJob(context);
    }

}
