/*
 * Runs as a broadcast receiver that saves a "StartAll" command with model id -1 and starts
 * DaysSinceStatusBarService, using startForegroundService from Android O on, where background
 * service starts are restricted.
 */
package com.alsadex.dayssincestatusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class StartOnBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPref = context.getSharedPreferences("com.alsadex.dayssincestatusbar", Context.MODE_MULTI_PROCESS);
        // The service reads this command in onStartCommand to restore every counter marked
        // running.
        DaysSinceHelper.saveModelStartStop(sharedPref, "StartAll", -1);

        System.out.println("start on boot");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent static_service = new Intent(context, DaysSinceStatusBarService.class);
            context.startForegroundService(static_service);
        } else{
            // Start the service normally on API level < 26.
            Intent static_service = new Intent(context, DaysSinceStatusBarService.class);
            context.startService(static_service);

        }

    }
}
