/*
 * Drives the settings screen for a single countdown: it loads a CountdownModel from shared
 * preferences, binds the check boxes, colour spinner, event dialog and Start/Stop buttons to it,
 * and writes it back through DaysSinceHelper.saveState. Every control writes straight into the
 * shared model field, and most changes then save it and send a start or stop request through
 * DaysSinceStatusBarChanged, which launches the status bar service. setControls and
 * setEventButtonTxt redraw the buttons and labels from the model after such changes. A banner ad
 * loads on create, and an interstitial is shown at most once per activity instance around start
 * and stop.
 */
package com.alsadex.dayssincestatusbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.alsadex.dayssincestatusbar.model.CountdownModel;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DaysSinceStatusBar extends Activity {
	/**
	 * Filled in onCreate, then changed in place by every listener and the event dialog; nothing
	 * reaches preferences until saveState is called.
	 */
	CountdownModel model;
	private AdView mAdView1;
	private InterstitialAd interstitial;
	SharedPreferences settings;
	/**
	 * Reset only in onCreate, so a recreated activity can show the interstitial again.
	 */
	private boolean hasAdShown;

	// Start/stop button listeners
	private View.OnClickListener mStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			DaysSinceHelper.saveState(model, settings);
			startService(false);
		}
	};
	private View.OnClickListener mStopListener = new View.OnClickListener() {
		public void onClick(View v) {
			stopService(false);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countdown_icon_selection);
		hasAdShown = false;

		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		// Find the AdView as defined in the layout and load an ad
		mAdView1 = (AdView) findViewById(R.id.adView1);
		mAdView1.loadAd(new AdRequest.Builder().build());

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest adRequest = (new AdRequest.Builder()).build();
		interstitial.loadAd(adRequest);

		// A model is built from the id extra only when the intent carries extras; otherwise the
		// field is still null when it is handed to LoadModel, whose result replaces it.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int modelId = extras.getInt("EXTRA_COUNTDOWN_MODEL_ID");
			model = new CountdownModel(modelId);
		}

		// The same preferences file name is opened by DaysSinceStatusBarChanged, so both sides
		// read and write the same keys.
		settings = getSharedPreferences("com.alsadex.dayssincestatusbar", MODE_MULTI_PROCESS);
		model = DaysSinceHelper.LoadModel(model, settings);

		CheckBox chkStartOnBoot = (CheckBox) findViewById(R.id.chkStartOnBoot);
		chkStartOnBoot.setChecked(model.isStartOnBoot());
		chkStartOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				model.setStartOnBoot(isChecked);
			}
		});

		CheckBox chkPriority = (CheckBox) findViewById(R.id.chkPriority);
		chkPriority.setChecked(model.isUseMaxPriorityFlag());
		chkPriority.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				model.setUseMaxPriorityFlag(isChecked);
				maxPriorityChanged();
			}
		});

		// The max-priority option is hidden below Jelly Bean, but any value already stored in the
		// model is kept.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			chkPriority.setVisibility(View.GONE);
		}

		Button btnSelectEvent = (Button) findViewById(R.id.btnSelectEvent);
		setEventButtonTxt();

		btnSelectEvent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
			}
		});

		// Array for spinner - InfoDisplay Spinner
		String[] info_list = getResources().getStringArray(R.array.colour_icons);

		// Ensure values from array are entered into new spinner object
		Spinner spInfoDisplay = (Spinner) findViewById(R.id.spSelectIcon);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, info_list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spInfoDisplay.setAdapter(dataAdapter);
		// The stored colour value is used directly as a spinner position, so it must index into
		// the colour_icons array.
		spInfoDisplay.setSelection(model.getIntTextColor());

		// Spinner change listener
		spInfoDisplay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View currentSelection, int selectedItemPosition, long arg3) {
				// The spinner also reports the initial selection set above; comparing with the
				// model keeps that report from saving and restarting the service on every launch.
				if (model.getIntTextColor() != selectedItemPosition)
					iconChanged(selectedItemPosition);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Button btn = (Button) findViewById(R.id.notifyStart);
		btn.setOnClickListener(mStartListener);

		btn = (Button) findViewById(R.id.notifyStop);
		btn.setOnClickListener(mStopListener);

		// A countdown saved as running is restarted with true, which sends the start request
		// without rewriting the running and start-on-boot flags.
		if (model.isServiceSavedToRun()) {
			startService(true);
		}

		// Runs after the listeners are attached, so checking chkStartOnBoot here also updates the
		// model through its listener.
		setControls();
	}

	/**
	 * Does nothing if the ad has not finished loading; the one chance is then used up only once an
	 * ad is actually shown.
	 */
	public void displayInterstitial() {
		// If Interstitial Ads are loaded, then show else show nothing.
		if (interstitial.isLoaded() && !hasAdShown) {
			interstitial.show();
			hasAdShown = true;
		}
	}

	@Override
	protected void onPause() {
		mAdView1.pause();
		super.onPause();

		// Saves on every pause.
		DaysSinceHelper.saveState(model, settings);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView1.resume();

	}

	@Override
	protected void onDestroy() {
		mAdView1.destroy();
		super.onDestroy();
	}

	/**
	 * Called only when the spinner position differs from the model. A stopped countdown is started
	 * with false, so it becomes running with start-on-boot set, while a running one is restarted
	 * with its flags left alone.
	 */
	public void iconChanged(int selection) {
		model.setIntTextColor(selection);
		DaysSinceHelper.saveState(model, settings);
		Toast.makeText(this, R.string.restart_colour, Toast.LENGTH_SHORT).show();
		if (!model.isServiceSavedToRun()) {
			startService(false);
		} else {
			startService(true);
		}
	}

	public void maxPriorityChanged() {
		DaysSinceHelper.saveState(model, settings);

		// A stopped countdown starts only when its Start button could start it.
		if (!model.isServiceSavedToRun()) {
			if (DaysSinceHelper.canStartCountDown(model)) {
				startService(false);
			}
		} else {
			startService(true);
		}
	}

	private void restartService() {
		startService(false);
	}

	/**
	 * With false, the model is marked running and start-on-boot, the controls are redrawn and the
	 * model is saved before the start request is sent; with true, only the request is sent. The
	 * interstitial is tried first.
	 */
	private void startService(boolean affectStartOnBoot) {
		displayInterstitial();
		if (!affectStartOnBoot) {
			model.setServiceSavedToRun(true);
			model.setStartOnBoot(true);
			setControls();
			DaysSinceHelper.saveState(model, settings);
		}

		// A new receiver instance is used only as a helper here; its start method records the
		// request and launches the service.
		DaysSinceStatusBarChanged receiver = new DaysSinceStatusBarChanged();
		receiver.start(this, model, "StartModel");
	}

	/**
	 * The start-on-boot flag is left as stored; setControls only shows it unchecked and disabled
	 * while stopped.
	 */
	private void stopService(boolean affectStartOnBoot) {
		if (!affectStartOnBoot) {
			model.setServiceSavedToRun(false);
			setControls();
			DaysSinceHelper.saveState(model, settings);
		}
		DaysSinceStatusBarChanged receiver = new DaysSinceStatusBarChanged();
		receiver.stop(this, model, "StopModel");

		// Unlike startService, the interstitial is tried after the stop request has been sent.
		displayInterstitial();
	}

	@Override
	@SuppressLint("NewApi")
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View eventEntryView = factory.inflate(R.layout.dialog_event_details, null);
		EditText editTitle = (EditText) eventEntryView.findViewById(R.id.editTitle);

		editTitle.setText(model.getTitle());
		// Title and date edits go straight into the model; Cancel reads the saved ones back.
		editTitle.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				model.setTitle(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		DatePicker eventDate = (DatePicker) eventEntryView.findViewById(R.id.calCountdown);
		// on Honeycomb and above, hide the calendar view and just show the date picker
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Only the spinner-style date picker is shown, to keep the dialog compact.
			eventDate.setCalendarViewShown(false);
		}
		int year = model.getCalCountdown().get(Calendar.YEAR);
		int month = model.getCalCountdown().get(Calendar.MONTH);
		int day = model.getCalCountdown().get(Calendar.DAY_OF_MONTH);

		eventDate.init(year, month, day, new DatePicker.OnDateChangedListener() {
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				model.setCalCountdown(year, month, day);
			}
		});

		return new AlertDialog.Builder(DaysSinceStatusBar.this)
				.setTitle(R.string.event_details)
				.setView(eventEntryView)
				.setPositiveButton(R.string.event_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DatePicker eventPicker = (DatePicker) eventEntryView.findViewById(R.id.calCountdown);
						// The date is read from the picker again so the model matches what is
						// shown, even if the change listener did not fire.
						model.setCalCountdown(eventPicker.getYear(), eventPicker.getMonth(), eventPicker.getDayOfMonth());

						if (DaysSinceHelper.canStartCountDown(model)) {
							DaysSinceHelper.saveState(model, settings);
							// OK with a startable event always sends a start request, which also
							// marks a stopped countdown as running and start-on-boot.
							restartService();
							setControls();
						} else {
							// An event that cannot start is marked stopped and saved, and a stop
							// request is sent.
							stopService(false);
						}
						setEventButtonTxt();
					}
				})
				.setNegativeButton(R.string.event_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The edits went straight into the model, so the saved title and date are
						// read back, and the dialog is built again from them when next shown.
						model.setTitle(settings.getString(DaysSinceHelper.getTitleId(model), ""));
						// With no saved date the model receives 0L.
						model.setCalCountdown(settings.getLong(DaysSinceHelper.getTargetDateId(model), 0L));
						removeDialog(0);
					}
				}).create();
	}

	/**
	 * Redraws the event title and date labels from the model; it is called on create and after the
	 * dialog's OK.
	 */
	private void setEventButtonTxt() {
		TextView btnEditTitle = (TextView) findViewById(R.id.titleEdit);
		TextView btnEditEventDate = (TextView) findViewById(R.id.eventDateEdit);

		// Uses the locale's FULL date style in the device's default time zone, so the text
		// includes the weekday and the month name.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL, getResources().getConfiguration().locale);
		dateFormat.setTimeZone(TimeZone.getDefault());
		String countDownDate = dateFormat.format(model.getCalCountdown().getTime());
		String title = model.getTitle();

		// An empty title shows the event_title prompt in bold red instead of the title followed by
		// the "on" string.
		if (title.length() > 0) {
			btnEditTitle.setTextColor(Color.GREEN);
			btnEditTitle.setTypeface(null, Typeface.BOLD);
			btnEditTitle.setText(title + " " + getResources().getString(R.string.on));
		} else {
			btnEditTitle.setTextColor(Color.RED);
			btnEditTitle.setTypeface(null, Typeface.BOLD);
			btnEditTitle.setText(getResources().getString(R.string.event_title));
		}

		// When isDateValid fails, the valid_date prompt replaces the formatted date.
		if (DaysSinceHelper.isDateValid(model)) {
			btnEditEventDate.setTextColor(getResources().getColor(R.color.lightBlue));
			btnEditEventDate.setTypeface(null, Typeface.NORMAL);
			btnEditEventDate.setText(countDownDate);
		} else {
			btnEditEventDate.setTextColor(Color.RED);
			btnEditEventDate.setTypeface(null, Typeface.BOLD);
			btnEditEventDate.setText(getResources().getString(R.string.valid_date));
		}
	}

	private void setControls() {
		CheckBox chkStartOnBoot = (CheckBox) findViewById(R.id.chkStartOnBoot);
		Button notifyStart = (Button) findViewById(R.id.notifyStart);
		Button notifyStop = (Button) findViewById(R.id.notifyStop);
		Spinner spinner = (Spinner) findViewById(R.id.spSelectIcon);

		// When running, Start is disabled and only Stop is enabled; when stopped, Start is enabled
		// only when canStartCountDown accepts the model.
		if (model.isServiceSavedToRun()) {
			chkStartOnBoot.setChecked(model.isStartOnBoot());
			chkStartOnBoot.setEnabled(true);
			notifyStart.setEnabled(false);
			notifyStop.setEnabled(true);
		} else {
			chkStartOnBoot.setChecked(false);
			chkStartOnBoot.setEnabled(false);
			notifyStart.setEnabled(DaysSinceHelper.canStartCountDown(model));
			notifyStop.setEnabled(false);
			// The spinner's enabled state is set only in the stopped branch, so while running it
			// keeps whatever state it had before.
			spinner.setEnabled(DaysSinceHelper.canStartCountDown(model));
		}
	}

}
