/*
 * Tests the DaysSinceStatusBar counter screen under Robolectric. Counters are seeded through
 * TestCounters and opened with the id extra, as the list opens them; the tests then read the
 * screen's text, colours, checkbox and button states. Edits go through the event dialog: editEvent
 * fills the title field and the date picker, taps a button and idles the main looper, so posted
 * work finishes before the test reads the preferences or the screen.
 */
package com.alsadex.dayssincestatusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alsadex.dayssincestatusbar.model.CountdownModel;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DaysSinceStatusBarTest {
	private static String text(DaysSinceStatusBar screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * getCurrentTextColor gives the colour in force for the view's current state as an ARGB int,
	 * comparable with values such as Color.GREEN.
	 */
	private static int colour(DaysSinceStatusBar screen, int id) {
		return ((TextView) screen.findViewById(id)).getCurrentTextColor();
	}

	private static boolean enabled(DaysSinceStatusBar screen, int id) {
		return screen.findViewById(id).isEnabled();
	}

	/** Sets the title and a date daysAgo days before today in the event dialog, then taps OK. */
	private static void editEvent(DaysSinceStatusBar screen, String title, int daysAgo) {
		editEvent(screen, title, daysAgo, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * button is one of DialogInterface's button constants; BUTTON_NEGATIVE is the cancel button.
	 */
	private static void editEvent(DaysSinceStatusBar screen, String title, int daysAgo, int button) {
		screen.findViewById(R.id.btnSelectEvent).performClick();
		// The latest dialog is the one the event button just opened; the cast fails if the screen
		// showed a Dialog of another type.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTitle)).setText(title);
		// daysAgo is subtracted from today in the default zone. updateDate takes Calendar's
		// zero-based month, so no conversion is needed.
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, -daysAgo);
		((DatePicker) dialog.findViewById(R.id.calCountdown))
				.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(button).performClick();
		// Idling runs anything the button posted, such as a service start request, before the
		// caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenShowsTheCounterAndEnablesControlsByState() {
		// Running, green, ten days ago.
		TestCounters.save(1, "Quit smoking", 10, true, DaysSinceList.GREEN);
		DaysSinceStatusBar running = TestCounters.openCounter(1).get();

		// A running counter's title ends with a space and the on string.
		assertEquals("Quit smoking " + running.getString(R.string.on), text(running, R.id.titleEdit));
		assertEquals(Color.GREEN, colour(running, R.id.titleEdit));
		assertEquals(TestCounters.fullDate(TestCounters.load(1)), text(running, R.id.eventDateEdit));
		assertEquals(running.getColor(R.color.lightBlue), colour(running, R.id.eventDateEdit));
		assertTrue(((CheckBox) running.findViewById(R.id.chkStartOnBoot)).isChecked());
		assertEquals(DaysSinceList.GREEN, ((Spinner) running.findViewById(R.id.spSelectIcon)).getSelectedItemPosition());
		// Start is disabled and stop is enabled because the counter is running.
		assertFalse(enabled(running, R.id.notifyStart));
		assertTrue(enabled(running, R.id.notifyStop));

		// An empty title and a date three days ahead. Both fields show red prompt strings, and
		// every control, including start on boot, is disabled.
		TestCounters.save(2, "", -3, false, DaysSinceList.WHITE);
		DaysSinceStatusBar empty = TestCounters.openCounter(2).get();

		assertEquals(empty.getString(R.string.event_title), text(empty, R.id.titleEdit));
		assertEquals(Color.RED, colour(empty, R.id.titleEdit));
		assertEquals(empty.getString(R.string.valid_date), text(empty, R.id.eventDateEdit));
		assertEquals(Color.RED, colour(empty, R.id.eventDateEdit));
		assertFalse(enabled(empty, R.id.chkStartOnBoot));
		assertFalse(enabled(empty, R.id.notifyStart));
		assertFalse(enabled(empty, R.id.notifyStop));
	}

	@Test
	public void okWithATitleAndAPastDateSavesThemAndStartsTheCounter() {
		DaysSinceStatusBar screen = TestCounters.openCounter(1).get();

		// Sets the date seven days back from today through the dialog's date picker.
		editEvent(screen, "Quit smoking", 7);

		CountdownModel saved = TestCounters.load(1);
		assertEquals("Quit smoking", saved.getTitle());
		// A day count of seven shows that the picked date was stored, not only the title.
		assertEquals(7, DaysSinceHelper.getDiffinDays(saved));
		assertTrue(saved.isServiceSavedToRun());
		assertTrue(saved.isStartOnBoot());
		// OK also records a start request in the preferences: the START_MODEL action and the id of
		// the counter it applies to.
		assertEquals(DaysSinceList.START_MODEL, TestCounters.prefs().getString(DaysSinceList.STARTSTOP_COUNTDOWN, null));
		assertEquals(1, TestCounters.prefs().getInt(DaysSinceList.MODEL_STARTSTOP_COUNTDOWN, -1));
		// A service start must also have been asked for.
		assertNotNull(shadowOf(screen.getApplication()).getNextStartedService());
		assertTrue(enabled(screen, R.id.notifyStop));
	}

	@Test
	public void okWithAnEmptyTitleStopsTheCounter() {
		TestCounters.save(1, "Quit smoking", 7, true, DaysSinceList.WHITE);
		DaysSinceStatusBar screen = TestCounters.openCounter(1).get();

		// The date is still valid, so the empty title alone makes OK stop the counter.
		editEvent(screen, "", 7);

		assertFalse(TestCounters.load(1).isServiceSavedToRun());
		assertEquals(DaysSinceList.STOP_MODEL, TestCounters.prefs().getString(DaysSinceList.STARTSTOP_COUNTDOWN, null));
		assertEquals(Color.RED, colour(screen, R.id.titleEdit));
		assertFalse(enabled(screen, R.id.notifyStart));
	}

	@Test
	public void cancelDropsTheEditsAndTheDialogOpensAgainWithTheSavedOnes() {
		TestCounters.save(1, "Quit smoking", 7, true, DaysSinceList.WHITE);
		ActivityController<DaysSinceStatusBar> controller = TestCounters.openCounter(1);
		DaysSinceStatusBar screen = controller.get();

		// Cancel with a different title and date. The pause gives the screen a chance to save
		// before the stored values are checked.
		editEvent(screen, "Typo", 3, DialogInterface.BUTTON_NEGATIVE);
		controller.pause();

		assertEquals("Quit smoking", TestCounters.load(1).getTitle());
		assertEquals(7, DaysSinceHelper.getDiffinDays(TestCounters.load(1)));

		// After resume, the dialog must show the saved title, not the cancelled Typo.
		controller.resume();
		screen.findViewById(R.id.btnSelectEvent).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Quit smoking", ((EditText) dialog.findViewById(R.id.editTitle)).getText().toString());
		// OK with no changes keeps the date at seven days, which shows the picker also reopened
		// with the saved date.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals(7, DaysSinceHelper.getDiffinDays(TestCounters.load(1)));
	}
}
