/*
 * Exercises DaysSinceStatusBarService end to end under Robolectric. Each test seeds counters
 * through TestCounters and triggers a start from a screen control, a boot broadcast or a fired
 * alarm; runStartedService then delivers the queued service intent to a single ServiceController.
 * The service, its start-id counter and the system NotificationManager and AlarmManager are
 * per-test fields, so several starts in one test reach the same instance, and their notifications
 * and alarms accumulate. Notifications are looked up by NOTIFICATION_BASE plus the counter id. Day
 * icons are looked up by name, such as c0_12 for white and c3_12 for green at twelve days.
 */
package com.alsadex.dayssincestatusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.alsadex.dayssincestatusbar.model.CountdownModel;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The counters in the status bar, each started as Android starts it: a button, spinner or checkbox on the
 * counter screen, the boot broadcast or the midnight alarm, then the service start that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class DaysSinceStatusBarServiceTest {
	/**
	 * The tests expect the service to post counter n under this layout id plus n, so counter 1
	 * appears under NOTIFICATION_BASE + 1.
	 */
	private static final int NOTIFICATION_BASE = R.layout.countdown_icon_selection;

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
	private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
	/**
	 * Null until the first service start. After that it is reused, so later starts act like
	 * repeated start commands on a live service.
	 */
	private ServiceController<DaysSinceStatusBarService> service;
	private int startId;

	/** Runs the service start that the app asked for on the one service instance, as Android does. */
	private void runStartedService() {
		// Idling the main looper first lets queued work, such as the boot broadcast's receiver,
		// run and ask for the service before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service start was asked for", intent);
		if (service == null) {
			// create runs once, with the first intent, as on Android, where onCreate comes before
			// the first start and is not repeated.
			service = Robolectric.buildService(DaysSinceStatusBarService.class, intent).create();
		}
		// Each start gets a new, increasing start id, as Android gives one per start; the start
		// flags are zero.
		service.withIntent(intent).startCommand(0, ++startId);
	}

	/** The device boots: BOOT_COMPLETED reaches StartOnBoot, which starts the service. */
	private void boot() {
		// sendBroadcast only queues the delivery. runStartedService idles the looper so the
		// receiver actually runs.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runStartedService();
	}

	private Notification shown(int counterId) {
		// Null when nothing is posted under that id, which the stop tests rely on.
		return shadowOf(notifications).getNotification(NOTIFICATION_BASE + counterId);
	}

	private int iconOf(int counterId) {
		return shown(counterId).getSmallIcon().getResId();
	}

	private int drawable(String name) {
		// Returns 0 when no drawable has that name, so a missing icon shows up as a failed
		// comparison.
		return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
	}

	private static String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private int foregroundId() {
		// The id of the notification the service most recently placed in the foreground.
		return shadowOf(service.get()).getLastForegroundNotificationId();
	}

	private DaysSinceStatusBar startFromScreen(int counterId) {
		DaysSinceStatusBar screen = TestCounters.openCounter(counterId).get();
		// The start button must be enabled, which requires a title and a date no later than today.
		assertTrue(screen.findViewById(R.id.notifyStart).isEnabled());
		screen.findViewById(R.id.notifyStart).performClick();
		runStartedService();
		return screen;
	}

	@Test
	public void startPostsTheCounterWithItsDayIconAndSetsTheMidnightAlarm() {
		// Saved as stopped, twelve days ago, white. Starting it must save both running and start
		// on boot.
		TestCounters.save(1, "Quit smoking", 12, false, DaysSinceList.WHITE);

		startFromScreen(1);

		CountdownModel saved = TestCounters.load(1);
		assertTrue(saved.isServiceSavedToRun());
		assertTrue(saved.isStartOnBoot());
		Notification notification = shown(1);
		assertEquals(NOTIFICATION_BASE + 1, foregroundId());
		assertEquals(drawable("c0_12"), iconOf(1));
		assertEquals(app.getString(R.string.to) + " Quit smoking", title(notification));
		assertEquals(TestCounters.fullDate(saved), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tests only the FLAG_ONGOING_EVENT bit, whatever other flags are set.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(DaysSinceList.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm is expected at the next midnight, computed the same way: today's
		// initializeDate result plus one day.
		Calendar nextMidnight = DaysSinceHelper.initializeDate(Calendar.getInstance());
		nextMidnight.add(Calendar.DATE, 1);
		assertEquals(nextMidnight.getTimeInMillis(), alarm.getTriggerAtMs());
		// The alarm's target is the DaysSinceStatusBarChanged receiver, which the midnight test
		// follows into another service start.
		assertEquals(DaysSinceStatusBarChanged.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void iconSetFollowsTheColourWithTheFallbackPast500AndTodaySaysIs() {
		// Zero days in green and 501 days in white. Past 500 days, each colour has a single
		// 500plus icon instead of a numbered one.
		TestCounters.save(1, "Today", 0, true, DaysSinceList.GREEN);
		TestCounters.save(2, "Long ago", 501, true, DaysSinceList.WHITE);
		boot();

		assertEquals(drawable("c3_0"), iconOf(1));
		// A zero-day counter's title starts with the is string rather than the to string.
		assertEquals(app.getString(R.string.is) + " Today", title(shown(1)));
		assertEquals(R.drawable.c0_500plus, iconOf(2));

		// 600 falls past the limit, while 500 still has a numbered icon of its own.
		TestCounters.save(1, "Today", 600, true, DaysSinceList.GREEN);
		TestCounters.save(2, "Long ago", 500, true, DaysSinceList.WHITE);
		// The second boot reuses the service created by the first, so this is a repeated start
		// command under the same notification ids.
		boot();

		assertEquals(R.drawable.c3_500plus, iconOf(1));
		assertEquals(drawable("c0_500"), iconOf(2));
	}

	@Test
	public void stopRemovesTheNotificationAndTheAlarmAndTheServiceStopsItself() {
		TestCounters.save(1, "Quit smoking", 12, false, DaysSinceList.WHITE);
		DaysSinceStatusBar screen = startFromScreen(1);

		// Stopping also goes through a service start. Afterwards the counter must be saved as
		// stopped, with its notification and alarm gone and the service stopped by itself.
		screen.findViewById(R.id.notifyStop).performClick();
		runStartedService();

		assertFalse(TestCounters.load(1).isServiceSavedToRun());
		assertNull(shown(1));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Destroying after stopSelf must leave no notification at all, including any foreground
		// one.
		service.destroy();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void destroyingTheServiceRemovesTheSeparateNotificationOfARunningCounter() {
		TestCounters.save(1, "First", 5, true, DaysSinceList.WHITE);
		TestCounters.save(2, "Second", 9, true, DaysSinceList.WHITE);
		// Both counters are saved as running, so one boot start must post both of them.
		boot();
		assertNotNull(shown(2));

		// Destroying the service must also cancel counter 2's notification, not only the
		// foreground one.
		service.destroy();

		assertNull(shown(2));
	}

	@Test
	public void colourChoiceIsSavedAndStartsTheCounterWithTheGreenIcons() {
		TestCounters.save(1, "Quit smoking", 12, false, DaysSinceList.WHITE);
		DaysSinceStatusBar screen = TestCounters.openCounter(1).get();

		((Spinner) screen.findViewById(R.id.spSelectIcon)).setSelection(DaysSinceList.GREEN);
		// The main looper is idled before the queue is read, so a selection callback that was
		// posted rather than run at once still gets to ask for the start.
		runStartedService();

		assertEquals(DaysSinceList.GREEN, TestCounters.load(1).getIntTextColor());
		assertTrue(TestCounters.load(1).isServiceSavedToRun());
		// A colour change that restarts the counter shows the restart_colour string.
		assertEquals(app.getString(R.string.restart_colour), ShadowToast.getTextOfLatestToast());
		assertEquals(drawable("c3_12"), iconOf(1));
	}

	@Test
	public void maxPriorityChoiceIsSavedAndTheNotificationPostedAgain() {
		TestCounters.save(1, "Quit smoking", 12, false, DaysSinceList.WHITE);
		DaysSinceStatusBar screen = startFromScreen(1);
		// The flag is read back first, so the test works with whatever default the loader gives.
		boolean before = TestCounters.load(1).isUseMaxPriorityFlag();
		// Clearing every notification means a non-null result afterwards can only come from the
		// start that follows the checkbox tap.
		notifications.cancelAll();

		screen.findViewById(R.id.chkPriority).performClick();
		runStartedService();

		assertEquals(!before, TestCounters.load(1).isUseMaxPriorityFlag());
		assertNotNull(shown(1));
	}

	@Test
	public void startOnBootChoiceIsSavedAndBootShowsTheRunningCounters() {
		TestCounters.save(1, "Quit smoking", 12, true, DaysSinceList.WHITE);
		// The boot flag is turned off by hand while the counter stays saved as running, so ticking
		// the checkbox turns it on.
		TestCounters.prefs().edit().putBoolean(DaysSinceHelper.getStartOnBootId(new CountdownModel(1)), false).commit();
		ActivityController<DaysSinceStatusBar> screen = TestCounters.openCounter(1);
		// Drops any service start asked for while the screen opened, so the start that boot reads
		// comes from the boot broadcast.
		shadowOf(app).clearStartedServices();

		screen.get().findViewById(R.id.chkStartOnBoot).performClick();
		// The choice is read back only after pause, by which point the screen is expected to have
		// saved it.
		screen.pause();
		assertTrue(TestCounters.load(1).isStartOnBoot());

		boot();
		assertEquals(drawable("c0_12"), iconOf(1));
	}

	@Test
	public void midnightAlarmPostsTheNewDayCountAndSetsTheNextAlarm() {
		TestCounters.save(1, "Quit smoking", 12, false, DaysSinceList.WHITE);
		startFromScreen(1);
		// peek reads the scheduled alarm without removing it from the schedule.
		ShadowAlarmManager.ScheduledAlarm midnight = shadowOf(alarms).peekNextScheduledAlarm();
		// A day passes: the counter's date now lies one more day back.
		TestCounters.save(1, "Quit smoking", 13, true, DaysSinceList.WHITE);

		// Firing sends the alarm's PendingIntent to its receiver, which in turn asks for a service
		// start.
		shadowOf(alarms).fireAlarm(midnight);
		runStartedService();

		// The icon now shows thirteen days, read from the resaved date.
		assertEquals(drawable("c0_13"), iconOf(1));
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	@Test
	public void secondCounterGetsItsOwnNotificationAndStoppingTheFirstHandsItTheForeground() {
		TestCounters.save(1, "First", 5, false, DaysSinceList.WHITE);
		TestCounters.save(2, "Second", 9, false, DaysSinceList.GREEN);
		DaysSinceStatusBar first = startFromScreen(1);
		// The second start reaches the same service instance, and the first counter keeps the
		// foreground.
		startFromScreen(2);

		assertEquals(NOTIFICATION_BASE + 1, foregroundId());
		assertEquals(drawable("c0_5"), iconOf(1));
		assertEquals(drawable("c3_9"), iconOf(2));

		first.findViewById(R.id.notifyStop).performClick();
		runStartedService();

		assertNull(shown(1));
		// Once counter 1 stops, the foreground moves to counter 2's notification, which keeps its
		// green nine-day icon.
		assertEquals(NOTIFICATION_BASE + 2, foregroundId());
		assertEquals(drawable("c3_9"), iconOf(2));
		// While a counter is still running, the service must not stop itself.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		// Counter 2 still runs, so its midnight refresh stays scheduled.
		ShadowAlarmManager.ScheduledAlarm midnight = shadowOf(alarms).peekNextScheduledAlarm();
		assertNotNull(midnight);
		// Resaving counter 2 as ten days ago stands for the next day.
		TestCounters.save(2, "Second", 10, true, DaysSinceList.GREEN);
		shadowOf(alarms).fireAlarm(midnight);
		runStartedService();
		assertEquals(drawable("c3_10"), iconOf(2));
	}
}
