/*
 * Starts BackgroundService as a foreground service once the device finishes booting, and ignores
 * broadcasts whose action is null or anything else.
 */
package com.pridalio.storyrbt.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


         if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
             ContextCompat.startForegroundService(context, new Intent(context, BackgroundService.class));
         }
    }
}
