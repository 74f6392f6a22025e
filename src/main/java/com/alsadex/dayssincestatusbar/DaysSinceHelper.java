/*
 * Reads, writes and ranks countdown models kept in SharedPreferences, and works out how many whole
 * days have passed since each model's target date. Every per-model preference key is the model's
 * id string followed by a suffix constant from DaysSinceList, so several models share one
 * preferences file without clashing. LoadModel and saveState use the same keys, so a saved model
 * loads back with the same field values. Both the date check and the day count measure against
 * local midnight today, built by initializeDate on a fresh Calendar. loadModels fills a list for
 * ids 1 through NUMBER_OF_COUNTDOWNS and sorts running models first.
 */
package com.alsadex.dayssincestatusbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.alsadex.dayssincestatusbar.model.CountdownModel;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class DaysSinceHelper
{
	/**
	 * True when the target is at or before midnight today in the default time zone. A target
	 * exactly at midnight today gives a difference of 0 and is valid; a target tomorrow is
	 * positive and invalid; a target at 10:00 today also lies after midnight and counts as
	 * invalid.
	 */
	public static boolean isDateValid(CountdownModel model) {
		return (model.getCalCountdown().getTimeInMillis() - (initializeDate(Calendar.getInstance(TimeZone
				.getDefault()))).getTimeInMillis()) <= 0;
	}
	
	/**
	 * Rounds the millisecond gap divided by 86,400,000 to the nearest whole day, so a target three
	 * midnights ago gives 259,200,000 ms and returns 3. A day shortened by a clock change still
	 * rounds: 71 hours / 24 = 2.96, which returns 3.
	 */
	public static long getDiffinDays(CountdownModel model) 
	{
		long timeInMillis = model.getCalCountdown().getTimeInMillis();
		// Midnight today minus the stored target.
		long diffInMillis = (initializeDate(Calendar.getInstance(TimeZone.getDefault())).getTimeInMillis() - timeInMillis);
		
		System.out.println("DIFF IN SECONDS : "+ diffInMillis);
		// A target after midnight today yields 0 rather than a negative count.
		if(diffInMillis < 0) {
			return 0L;
		}
		
		return Math.round(diffInMillis/(float) (24*60*60*1000));
	}
	
	/**
	 * Changes the passed calendar in place and returns that same instance, so callers hand in a
	 * fresh Calendar.getInstance(). The day of year is captured before the time fields are cleared
	 * and put back if clearing moved the date.
	 */
	public static Calendar initializeDate(Calendar time) {
		int day = time.get(Calendar.DAY_OF_YEAR);
		time.set(Calendar.HOUR_OF_DAY, 0);
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);

		if (day != time.get(Calendar.DAY_OF_YEAR)) {
			time.set(Calendar.DAY_OF_YEAR, day);
		}
		return time;
	}
	 
	/**
	 * The title must be non-null, because length() is called on it.
	 */
	public static boolean canStartCountDown(CountdownModel model) 
	{
		boolean hasTitle = model.getTitle().length() > 0;
		return isDateValid(model) && hasTitle;
	}
	
	/**
	 * Each of these key builders appends a different suffix to the same id string, giving one
	 * distinct key per field per model.
	 */
	public static String getServiceRunningId(CountdownModel model) 
	{
		return model.getIdAsString() + DaysSinceList.SERVICE_RUNNING;
	}
	
	public static String getStartOnBootId(CountdownModel model) 
	{
		return model.getIdAsString() + DaysSinceList.START_BOOT;
	}

	public static String getTextColorId(CountdownModel model) 
	{
		return model.getIdAsString() + DaysSinceList.TEXT_COLOUR;
	}
	
	public static String getTitleId(CountdownModel model) 
	{
		return model.getIdAsString() + DaysSinceList.TITLE;
	}
	
	public static String getTargetDateId(CountdownModel model) 
	{
		return model.getIdAsString() + DaysSinceList.CAL_TARGET_DATE;
	}
	
	public static String getIsMaxPriorityIcon(CountdownModel model) 
	{
		return model.getIdAsString() + DaysSinceList.MAX_PRIOITY;
	}
	
	
	/**
	 * Fills and returns the passed model. Missing keys fall back to: not running, no boot start,
	 * colour 0 (WHITE), empty title, target 0 ms (the epoch) and max priority on. The epoch lies
	 * in the past, so a never-saved model still passes isDateValid. The target date has to be set
	 * before the isDateValid check below, since that check reads it.
	 */
	public static CountdownModel LoadModel(CountdownModel model, SharedPreferences settings)
	{
		model.setServiceSavedToRun(settings.getBoolean(getServiceRunningId(model), false));
		model.setStartOnBoot(settings.getBoolean(getStartOnBootId(model), false));
		model.setIntTextColor(settings.getInt(getTextColorId(model), 0));
		model.setTitle(settings.getString(getTitleId(model), ""));
		model.setCalCountdown(settings.getLong(getTargetDateId(model), 0L));
		model.setUseMaxPriorityFlag(settings.getBoolean(getIsMaxPriorityIcon(model), true));
		System.out.println("SERVICE_RUNNING : "+ model.getIdAsString() +" : " + model.isServiceSavedToRun());
		
		// A model whose date lies after today is never marked as running.
		if (!isDateValid(model)) {
			model.setServiceSavedToRun(false);
		}
		return model;
	}
	
	/**
	 * Writes all six fields in one editor and commit(), so they are stored together. commit()
	 * writes synchronously, and its boolean result is not used.
	 */
	public static void saveState(CountdownModel model, SharedPreferences settings) 
	{
		SharedPreferences.Editor editor = settings.edit();
		
		//Write the Running State
		editor.putBoolean(getServiceRunningId(model), model.isServiceSavedToRun());
		editor.putBoolean(getStartOnBootId(model), model.isStartOnBoot());
		editor.putInt(getTextColorId(model), model.getIntTextColor());
		editor.putString(getTitleId(model), model.getTitle());
		editor.putBoolean(getIsMaxPriorityIcon(model), model.isUseMaxPriorityFlag());
		
		printDate(model.getCalCountdown(), "Saving this date for Model id : " +model.getIdAsString() + "----");
		editor.putLong(getTargetDateId(model), model.getCalCountdown().getTimeInMillis());
		editor.commit(); 
		System.out.println("saveState saving--------------------");
	 
	}
	

	// save the foreground countdown
	public static void saveForgroundCountdown(SharedPreferences settings, int foregroundCountdown) 
	{
		SharedPreferences.Editor editor = settings.edit();
		 
		editor.putInt(DaysSinceList.FORGROUND_COUNTDOWN, foregroundCountdown);
		editor.commit(); 

		System.out.println("foregroundCountdown--------------------");
		
		
	}
	
	//Stores which model to start or stop.
	public static void saveModelStartStop(SharedPreferences settings, String startStop, int model) 
	{
		SharedPreferences.Editor editor = settings.edit();
		
		//Write the Running State
		editor.putString(DaysSinceList.STARTSTOP_COUNTDOWN, startStop);
		editor.putInt(DaysSinceList.MODEL_STARTSTOP_COUNTDOWN, model);
		
		editor.commit(); 

		System.out.println("modelCountdownId--------------------");
	}
	
	
	/**
	 * Writes only the running flag from the model, so the caller must set it before calling; all
	 * other stored fields stay as they were.
	 */
	public static void stopCountDown(CountdownModel model, SharedPreferences settings) 
	{
		SharedPreferences.Editor editor = settings.edit();
		
		//Write the Running State
		editor.putBoolean(getServiceRunningId(model), model.isServiceSavedToRun());
		
		editor.commit(); 
		
		System.out.println("savING STOP stopCountDown--------------------");
	}
	
	//Simple function to print out the Date as a String
	public static String printDate(Calendar calDate, String msg) 
	{
		DateFormat dfTemp = DateFormat.getDateTimeInstance(
				DateFormat.LONG, DateFormat.LONG);
		
		dfTemp.setTimeZone(TimeZone.getDefault());
		
		String output = "PRINT DATE " + msg + " : " + dfTemp.format(calDate.getTime());
		System.out.println(output);
		return output;
	} 
	
	public static void toastIT(Context context, String msg) 
	{
		Toast toast;
		toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	public static boolean isModelRunning(CountdownModel model) 
	{
		return model.isServiceSavedToRun();
	}
	
	public static CountdownModel loadModel(SharedPreferences settings, int i) 
	{
		CountdownModel model = new CountdownModel(i);
		return LoadModel(model, settings);
	}

	/**
	 * Clearing first means repeated calls replace the contents instead of adding duplicates. Two
	 * running models are ordered by ascending day count. A running model comes before a stopped
	 * one. Two stopped models compare equal, and because Collections.sort is stable they keep id
	 * order.
	 */
	public static void loadModels(SharedPreferences settings, List<CountdownModel> models) 
	{
		models.clear();
		
		for(int i=1;i<=DaysSinceList.NUMBER_OF_COUNTDOWNS;i++) {
			CountdownModel model = loadModel(settings, i);
			models.add(model); 
		}
		
		Collections.sort(models, new Comparator<CountdownModel>() {
			@Override
			public int compare(CountdownModel lhs, CountdownModel rhs) 
			{
				if (isModelRunning(lhs) && isModelRunning(rhs)) 
				{
					return Long.valueOf(getDiffinDays(lhs) - getDiffinDays(rhs)).intValue();
				} 
				else if (isModelRunning(lhs)) 
				{
					return -1;
				}
				else if (isModelRunning(rhs)) 
				{
					return 1;
				}
				
				return 0;
			}
		});
	}
	
	/**
	 * Accepts values from 0 to NUMBER_OF_COUNTDOWNS inclusive.
	 */
	public static boolean isModelIdValid(int modelId) 
	{
		return modelId > -1 && modelId <= DaysSinceList.NUMBER_OF_COUNTDOWNS;
	}
}
