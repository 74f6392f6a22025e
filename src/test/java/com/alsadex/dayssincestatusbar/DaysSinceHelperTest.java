/*
 * Checks DaysSinceHelper's date, day-count and ordering rules. Counters are either built directly
 * as CountdownModel objects pinned to an hour of today, or saved and loaded through TestCounters
 * and the app's shared preferences. Times come from the device clock and the default time zone at
 * run time, so every expectation is stated relative to today's midnight rather than a fixed date.
 */
package com.alsadex.dayssincestatusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsadex.dayssincestatusbar.model.CountdownModel;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the screens and the service rest on: which dates count, the day count, when a counter may start,
 * loading with missing keys and the order of the counters.
 */
@RunWith(RobolectricTestRunner.class)
public class DaysSinceHelperTest {

	/**
	 * Builds counter 1 with its countdown set from the given instant's milliseconds, so a test can
	 * place the date at any hour without passing year, month and day.
	 */
	private static CountdownModel at(Calendar time) {
		CountdownModel model = new CountdownModel(1);
		model.setCalCountdown(time.getTimeInMillis());
		return model;
	}

	/**
	 * Offsets initializeDate's result by whole hours. Calendar.add rolls over into other days, so
	 * todayAt(-24) lies a full day before it and todayAt(24) a full day after.
	 */
	private static Calendar todayAt(int hour) {
		Calendar time = DaysSinceHelper.initializeDate(Calendar.getInstance());
		time.add(Calendar.HOUR_OF_DAY, hour);
		return time;
	}

	@Test
	public void aDateCountsUpToTodaysMidnightAndLaterOnesGiveZeroDays() {
		assertTrue(DaysSinceHelper.isDateValid(at(todayAt(0))));
		assertTrue(DaysSinceHelper.isDateValid(at(todayAt(-2))));
		assertEquals(0, DaysSinceHelper.getDiffinDays(at(todayAt(0))));

		// Ten hours past midnight is still today, yet it counts as not valid, and its day count
		// comes back as zero rather than a negative number.
		CountdownModel later = at(todayAt(10));
		assertFalse(DaysSinceHelper.isDateValid(later));
		assertEquals(0, DaysSinceHelper.getDiffinDays(later));
	}

	@Test
	public void dayCountIsWholeAcrossADaylightSavingChange() {
		// The loop changes the default zone for the whole process, so it is saved here and
		// restored in the finally block; without that, later tests in the same JVM would run in
		// the wrong zone.
		TimeZone saved = TimeZone.getDefault();
		try {
			// One of the two had a clock moved forward as its latest change, whatever today is.
			for (String zoneName : new String[] {"Europe/Berlin", "Australia/Sydney"}) {
				ZoneId zone = ZoneId.of(zoneName);
				// previousTransition gives the most recent offset change before now. isGap is true
				// only for a change that moved local time forward, leaving a short day.
				ZoneOffsetTransition latest = zone.getRules().previousTransition(Instant.now());
				if (!latest.isGap()) {
					continue;
				}
				TimeZone.setDefault(TimeZone.getTimeZone(zone));
				// Starting the day before the change means the span up to today contains the short
				// day. A count taken from elapsed milliseconds would be an hour short of whole
				// days there and would truncate to one fewer.
				LocalDate dayBefore = latest.getDateTimeBefore().toLocalDate().minusDays(1);
				CountdownModel model = new CountdownModel(1);
				// The month is passed zero-based, as Calendar numbers months, hence the minus one:
				// a March date gives 2.
				model.setCalCountdown(dayBefore.getYear(), dayBefore.getMonthValue() - 1, dayBefore.getDayOfMonth());

				// ChronoUnit.DAYS between two LocalDates counts calendar days whatever their
				// length, which gives the exact expected value.
				assertEquals(ChronoUnit.DAYS.between(dayBefore, LocalDate.now(zone)), DaysSinceHelper.getDiffinDays(model));
				// Stops at the first zone whose latest change moved the clock forward; the finally
				// block still restores the default zone.
				return;
			}
			// Reached only if neither zone's latest change moved the clock forward.
			throw new AssertionError("no clock change found");
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void aCounterStartsOnlyWithATitleAndADateNotAfterToday() {
		// No title has been set yet, so the counter must not start, even though its date is in the
		// past.
		CountdownModel model = at(todayAt(-24));
		assertFalse(DaysSinceHelper.canStartCountDown(model));

		model.setTitle("Quit smoking");
		assertTrue(DaysSinceHelper.canStartCountDown(model));

		// Moving the date to tomorrow blocks the start again, although the title is now set.
		model.setCalCountdown(todayAt(24).getTimeInMillis());
		assertFalse(DaysSinceHelper.canStartCountDown(model));
	}

	@Test
	public void loadingGivesDefaultsForMissingKeysAndNeverRunsAFutureDate() {
		// Nothing is saved under counter 1 in this test's fresh preferences, so every field comes
		// from the loader's defaults.
		CountdownModel empty = TestCounters.load(1);
		assertFalse(empty.isServiceSavedToRun());
		assertFalse(empty.isStartOnBoot());
		assertEquals(DaysSinceList.WHITE, empty.getIntTextColor());
		assertEquals("", empty.getTitle());
		assertTrue(empty.isUseMaxPriorityFlag());
		// The default date is the same value that todayAt(0) builds.
		assertEquals(todayAt(0).getTimeInMillis(), empty.getCalCountdown().getTimeInMillis());

		// Saved as running with a date seven days ahead; loading must report it as not running.
		TestCounters.save(2, "Next week", -7, true, DaysSinceList.WHITE);
		assertFalse(TestCounters.load(2).isServiceSavedToRun());
	}

	@Test
	public void runningCountersComeFirstWithFewerDaysAhead() {
		// The same list is passed to both loads, and the final size check expects the second load
		// to replace its contents rather than append to them.
		List<CountdownModel> models = new LinkedList<>();

		TestCounters.save(1, "Stopped", 3, false, DaysSinceList.WHITE);
		TestCounters.save(2, "Running", 8, true, DaysSinceList.WHITE);
		DaysSinceHelper.loadModels(TestCounters.prefs(), models);
		// Running counter 2 comes first, even though stopped counter 1 has fewer days.
		assertEquals(2, models.get(0).getId());

		TestCounters.save(1, "Older", 8, true, DaysSinceList.WHITE);
		TestCounters.save(2, "Newer", 3, true, DaysSinceList.WHITE);
		DaysSinceHelper.loadModels(TestCounters.prefs(), models);
		// With both counters running, counter 2 with three days leads counter 1 with eight.
		assertEquals(2, models.get(0).getId());
		assertEquals(2, models.size());
	}
}
