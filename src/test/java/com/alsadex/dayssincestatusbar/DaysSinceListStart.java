package com.alsadex.dayssincestatusbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: opens the launcher activity that the manifest
 * names, brings it to resumed and prints each row of the first screen. The README's start command
 * runs it; it is not a test, and the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class DaysSinceListStart {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		ListView list = activity.findViewById(R.id.countdownList);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			ImageView icon = row.findViewById(R.id.icon);
			boolean running = shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId() == R.drawable.on_but;
			System.out.println("ROW " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.title)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.eventDate)).getText()
					+ " | " + (running ? "running" : "stopped"));
		}
	}
}
