/*
 * Drives the DaysSinceList activity under Robolectric. TestCounters seeds counters in shared
 * preferences, the activity is built up to resumed, and rows are read by asking the list's adapter
 * for a view at a given position. Icons are identified by the drawable resource their bitmap was
 * created from, which Robolectric's bitmap shadow records. Started activities are read from the
 * activity shadow's queue, so nothing is actually launched.
 */
package com.alsadex.dayssincestatusbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DaysSinceListTest {

	/**
	 * setup takes the activity through create, start, resume and visible before any row is read.
	 */
	private DaysSinceList launch() {
		return Robolectric.buildActivity(DaysSinceList.class).setup().get();
	}

	private static View row(Activity list, int position) {
		ListView listView = list.findViewById(R.id.countdownList);
		// A null convertView asks the adapter for a row with no recycled view to reuse.
		return listView.getAdapter().getView(position, null, listView);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The cast fails unless the ImageView holds a BitmapDrawable. getCreatedFromResId gives the
	 * resource the bitmap was decoded from, so the result compares directly with R.drawable ids.
	 */
	private static int imageResId(View row, int id) {
		ImageView image = row.findViewById(id);
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void listsRunningCounterFirstWithItsTitleDateColourAndState() {
		// Counter 1 is stopped, with an empty title and three days; counter 2 is running, with ten
		// days. Running must outrank fewer days.
		TestCounters.save(1, "", 3, false, DaysSinceList.WHITE);
		TestCounters.save(2, "Quit smoking", 10, true, DaysSinceList.GREEN);
		DaysSinceList list = launch();

		View first = row(list, 0);
		assertEquals("Quit smoking", text(first, R.id.title));
		assertEquals(TestCounters.fullDate(TestCounters.load(2)), text(first, R.id.eventDate));
		assertEquals(R.drawable.green, imageResId(first, R.id.iconColor));
		assertEquals(R.drawable.on_but, imageResId(first, R.id.icon));

		View second = row(list, 1);
		// An empty title shows the app's placeholder string rather than nothing.
		assertEquals(list.getString(R.string.empty_title), text(second, R.id.title));
		assertEquals(R.drawable.white, imageResId(second, R.id.iconColor));
		assertEquals(R.drawable.off_but, imageResId(second, R.id.icon));
	}

	@Test
	public void runningCounterWithFewerDaysComesFirstAndReloadsOnResume() {
		TestCounters.save(1, "Older", 20, true, DaysSinceList.WHITE);
		TestCounters.save(2, "Newer", 5, true, DaysSinceList.WHITE);
		ActivityController<DaysSinceList> controller = Robolectric.buildActivity(DaysSinceList.class).setup();
		DaysSinceList list = controller.get();
		assertEquals("Newer", text(row(list, 0), R.id.title));

		// Counter 2 is stopped behind the activity's back. Pausing and resuming must reload the
		// list, so the still-running Older moves to the top.
		TestCounters.save(2, "Newer", 5, false, DaysSinceList.WHITE);
		controller.pause().resume();
		assertEquals("Older", text(row(list, 0), R.id.title));
	}

	@Test
	public void tappingARowOpensItsCounterById() {
		TestCounters.save(2, "Quit smoking", 10, true, DaysSinceList.WHITE);
		DaysSinceList list = launch();

		// performItemClick goes through the ListView's item click listener at position zero, which
		// holds counter 2, the only counter saved.
		shadowOf((ListView) list.findViewById(R.id.countdownList)).performItemClick(0);

		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(DaysSinceStatusBar.class.getName(), opened.getComponent().getClassName());
		// The intent must carry the counter's id, not its row position. -1 is what getIntExtra
		// returns if the extra is missing.
		assertEquals(2, opened.getIntExtra(DaysSinceList.EXTRA_COUNTDOWN_MODEL_ID, -1));
	}

	@Test
	public void storeButtonsOpenTheirLinks() {
		DaysSinceList list = launch();

		// Robolectric does not check by default whether any app resolves an intent, so the market
		// link is recorded as started.
		list.findViewById(R.id.btnUpgradePro).performClick();
		Intent pro = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pro.getAction());
		assertEquals(Uri.parse(DaysSinceList.proLink), pro.getData());

		list.findViewById(R.id.btnOurApps).performClick();
		assertEquals(Uri.parse(DaysSinceList.ourAppsLink), shadowOf(list).getNextStartedActivity().getData());
	}

	@Test
	public void storeButtonOpensTheWebPageWhenNoAppTakesTheMarketLink() {
		DaysSinceList list = launch();
		// Only the web intent is registered as resolvable. With checkActivities on, starting the
		// market link throws ActivityNotFoundException, which sends the click down the fallback
		// path.
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(DaysSinceList.PUBLISHER_SEARCH_GOOGLE_PRO_HTTP));
		shadowOf(list.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		shadowOf(list.getApplication()).checkActivities(true);

		list.findViewById(R.id.btnUpgradePro).performClick();

		// The toast must show the google_not_found string before the web page opens.
		assertEquals(list.getString(R.string.google_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(web.getData(), shadowOf(list).getNextStartedActivity().getData());
	}
}
