package com.alsadex.dayssincestatusbar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

/**
 * Wires the store buttons of the countdown list: each opens its market link, or the matching web
 * page when no app can open the market link.
 */
public class ExternalButtonManager {
	private Activity activity;

	public ExternalButtonManager(Activity activity) {
		this.activity = activity;
	}

	public void setupAllButtons() {
		setupButton(R.id.btnUpgradePro, DaysSinceList.proLink, DaysSinceList.PUBLISHER_SEARCH_GOOGLE_PRO_HTTP);
		setupButton(R.id.btnOurApps, DaysSinceList.ourAppsLink, DaysSinceList.PUBLISHER_SEARCH_GOOGLE_HTTP);
	}

	private void setupButton(int buttonId, final String link, final String webPage) {
		activity.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(activity, R.string.google_not_found, Toast.LENGTH_LONG).show();
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)));
				}
			}
		});
	}
}
