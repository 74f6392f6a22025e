package com.alsadex.dayssincestatusbar;

import android.content.SharedPreferences;

import com.alsadex.dayssincestatusbar.model.CountdownModel;

import java.util.Calendar;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: stores counters the way the app stores them.
 */
final class TestCounters {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(DaysSinceList.PREFS_NAME, 0);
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
}
