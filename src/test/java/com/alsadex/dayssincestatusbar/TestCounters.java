package com.alsadex.dayssincestatusbar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alsadex.dayssincestatusbar.model.CountdownModel;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: stores counters the way the app stores them and opens a counter's screen.
 */
final class TestCounters {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(DaysSinceList.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Saves counter id with its date daysAgo days before today. */
	static void save(int id, String title, int daysAgo, boolean running, int colour) {
		CountdownModel model = new CountdownModel(id);
		model.setTitle(title);
		model.getCalCountdown().add(Calendar.DATE, -daysAgo);
		model.setServiceSavedToRun(running);
		model.setStartOnBoot(running);
		model.setIntTextColor(colour);
		DaysSinceHelper.saveState(model, prefs());
	}

	static CountdownModel load(int id) {
		return DaysSinceHelper.loadModel(prefs(), id);
	}

	/** Opens the screen of counter id as the list does, brought to resumed. */
	static ActivityController<DaysSinceStatusBar> openCounter(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DaysSinceStatusBar.class);
		intent.putExtra(DaysSinceList.EXTRA_COUNTDOWN_MODEL_ID, id);
		return Robolectric.buildActivity(DaysSinceStatusBar.class, intent).setup();
	}

	static String fullDate(CountdownModel model) {
		return DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(model.getCalCountdown().getTime());
	}
}
