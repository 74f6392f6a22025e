/*
 * Starts DaysSinceStatusBarService after recording an action in the shared preferences file
 * through saveModelStartStop. As a broadcast receiver it records "StartAll" with id -1; its start
 * and stop helpers, called from the activity, record the given action with the model's id. On
 * Android O and above the service is started with startForegroundService, which requires the
 * service to call startForeground promptly.
 */
package com.alsadex.dayssincestatusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.alsadex.dayssincestatusbar.model.CountdownModel;

public class DaysSinceStatusBarChanged extends BroadcastReceiver {
	/**
	 * Reopened on each call, so it holds nothing between calls.
	 */
	private SharedPreferences settings;

	@Override
	public void onReceive(Context context, Intent intent) {
		settings = context.getSharedPreferences("com.alsadex.dayssincestatusbar", Context.MODE_MULTI_PROCESS);
		// The -1 id stands for no single model, paired with the "StartAll" action.
		DaysSinceHelper.saveModelStartStop(settings, "StartAll", -1);
		System.out.println("onReceive = DATE CHANGE TRIGGERED");
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent serviceIntent = new Intent(context, DaysSinceStatusBarService.class);
			context.startForegroundService(serviceIntent);
		} else {
			context.startService(new Intent(context, DaysSinceStatusBarService.class));
		}
	}

	public void start(Context context, CountdownModel model, String actionName) {
		settings = context.getSharedPreferences("com.alsadex.dayssincestatusbar", Context.MODE_PRIVATE);
		DaysSinceHelper.saveModelStartStop(settings, actionName, model.getId());
		System.out.println("DaysSinceStatusBarChanged :START");
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, DaysSinceStatusBarService.class));
		} else {
			context.startService(new Intent(context, DaysSinceStatusBarService.class));
		}
	}

	/**
	 * Also starts the service rather than stopping it; it differs from start only in the action
	 * name that the caller passes.
	 */
	public void stop(Context context, CountdownModel model, String actionName) {
		settings = context.getSharedPreferences("com.alsadex.dayssincestatusbar", Context.MODE_PRIVATE);
		DaysSinceHelper.saveModelStartStop(settings, actionName, model.getId());
		System.out.println("DaysSinceStatusBarChanged :stop");
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, DaysSinceStatusBarService.class));
		} else {
			context.startService(new Intent(context, DaysSinceStatusBarService.class));
		}
	}
}
