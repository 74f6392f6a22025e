/*
 * Main screen listing every countdown with its title, target date, colour swatch and on/off icon.
 * It also holds the constants that the rest of the app shares: the preferences file name,
 * per-model key suffixes, shared keys and action strings. onCreate opens the preferences, starts
 * the ad SDK, loads the models, wires the buttons and list clicks, and installs EfficientAdapter.
 * onResume reloads the models into the same list object the adapter holds, redraws the rows, then
 * requests an interstitial that is shown as soon as it loads. A tapped row opens
 * DaysSinceStatusBar with that model's id as an extra.
 */
package com.alsadex.dayssincestatusbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsadex.dayssincestatusbar.model.CountdownModel;

import io.presage.Presage;
import io.presage.interstitial.PresageInterstitial;
import io.presage.interstitial.PresageInterstitialCallback;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class DaysSinceList extends Activity 
{
	
	public static final boolean IS_AMAZON 	= false;
	public static final boolean IS_SAMSUNG 	= false;
	
	public static final String PREFS_NAME = "com.alsadex.dayssincestatusbar";
	
	/**
	 * Loops run from 1 to this value, so model ids are 1 and 2.
	 */
	public static final int NUMBER_OF_COUNTDOWNS = 2;	//The number of Days Since timers allowed.
	
	public static final String START_MODEL = "StartModel";	
	
	public static final String STOP_MODEL = "StopModel";	
	public static final String STOP_ALL = "StopAll";
	public static final String START_ALL = "StartAll";
	
	public static final String EXTRA_COUNTDOWN_MODEL_ID = "EXTRA_COUNTDOWN_MODEL_ID";
	
	/* Preference Names*/
	public static final	String SERVICE_RUNNING 	= "serviceRunning";
	public static final	String START_BOOT 		= "startOnBoot";
	public static final	String TEXT_COLOUR		= "intTextColour";
	public static final	String TITLE		 	= "title";
	public static final	String CAL_TARGET_DATE	= "calTargetDate";
	public static final	String MAX_PRIOITY 		= "maxpriority";
	
	/**
	 * Keys shared by all models rather than prefixed by an id.
	 */
	public static final String STARTSTOP_COUNTDOWN		= "StartORStop";
	public static final String MODEL_STARTSTOP_COUNTDOWN= "ModelToStartStop";
	
	public static final String FORGROUND_COUNTDOWN= "forgroundCountdown";
	
	/* Colours */
	public static final int WHITE 				= 0;
	public static final int GREEN 				= 1;
	
	//The holder for the countdown models that have been saved to the system.
	private List<CountdownModel> countdownModels = new LinkedList<CountdownModel>();
	
	SharedPreferences settings;
		
	
	public static String proLink = "market://details?id=com.alsadex.counterstatusbarpro";
	
	public static String ourAppsLink = "market://details?id=com.alsadex.counterstatusbarpro";
	
	// Amazon App web page
	public static final String PUBLISHER_SEARCH_AMAZON		= "http://www.amazon.com/gp/mas/dl/android?p=com.alsadex.countdownstatusbar&showAll=1";
	 
	//Samsung App web page
	public static final String PUBLISHER_SEARCH_SAMSUNG_BATTERY_APP		= "samsungapps://ProductDetail/com.naeem.batterystatusnotification";
	 
	//Amazon Pro App web page
	public static final String PUBLISHER_SEARCH_AMAZON_PRO		= "http://www.amazon.com/gp/mas/dl/android?p=com.alsadex.counterstatusbarpro";
	
	//Smasung App web page
	public static final String PUBLISHER_SEARCH_SAMSUNG_PRO	= "samsungapps://ProductDetail/com.alsadex.countdownstatusbarpro";
		
	
	public static final String PUBLISHER_SEARCH_GOOGLE_PRO		= "market://details?id=com.alsadex.counterstatusbarpro";
	public static final String PUBLISHER_SEARCH_GOOGLE_PRO_HTTP	= "https://play.google.com/store/apps/details?id=com.alsadex.counterstatusbarpro";
		
	
	public static final String PUBLISHER_SEARCH_GOOGLE		= "market://search?q=pub:Placeholder Studio";
	
	public static final String PUBLISHER_SEARCH_GOOGLE_HTTP	= "https://play.google.com/store/apps/developer?id=Placeholder+Studio";
	
	
	/**
	 * Set once an interstitial has loaded; from then on onResume skips load().
	 */
	boolean isOguryAdd=false;		 
	@Override
	public void onResume() {
		super.onResume();

		// Reloading on every resume brings in values saved to preferences while the screen was
		// away, and invalidateViews redraws the rows from the refreshed list.
		loadModels();

		ListView mainList = (ListView) this.findViewById(R.id.countdownList);

		mainList.invalidateViews();
		// prepare an interstitial from Ogury Ads
		final PresageInterstitial interstitialOgury = new PresageInterstitial(this);
		// onAdLoaded shows the interstitial immediately. The other callbacks only log.
		interstitialOgury.setInterstitialCallback(new PresageInterstitialCallback() {

			// called when the SDK is not ready to display an advertisement
			public void onAdNotLoaded() {Log.i("Ogury", "on ad not loaded");}

			// called when the interstitial ad has been loaded; it is shown right away
			public void onAdLoaded() {
				isOguryAdd=true;
				interstitialOgury.show();
				Log.i("Ogury", "on ad loaded");
			}

			// called when the SDK detects that an advertisement can be displayed
			public void onAdAvailable() {Log.i("Ogury", "on ad available");}

			// called when the SDK detects that no ad is ready to be displayed
			public void onAdNotAvailable() {Log.i("Ogury", "on ad not available");}

			// called when an error occurred while displaying the advertisement
			public void onAdError(int error) {Log.i("Ogury", "on ad error " + error);}

			// called when the ads has been closed by users
			public void onAdClosed() {Log.i("Ogury", "on ad closed");}

			// called when the ads has been displayed from the SDK
			public void onAdDisplayed() {Log.i("Ogury", "on ad displayed");}
		});

		//Do this once only
		if(!isOguryAdd){
			// load() returns without waiting; the ad appears later through onAdLoaded.
			interstitialOgury.load();
		}	
	}
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    // restore user preferences
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			
		Presage.getInstance().start("YOUR_OGURY_API_KEY", this);
		
	    // Runs before the adapter is created, so the adapter starts with a filled list.
	    loadModels();

		setContentView(R.layout.countdown_list); 		
			
			// Overwrites the static links with the store URIs.
			proLink= DaysSinceList.PUBLISHER_SEARCH_GOOGLE_PRO;
			ourAppsLink=DaysSinceList.PUBLISHER_SEARCH_GOOGLE;
				
		//This class takes care of all the button intialisation code.
		ExternalButtonManager externalButtonmanager = new ExternalButtonManager(this);
		externalButtonmanager.setupAllButtons();
		
		ListView listView = (ListView) this.findViewById(R.id.countdownList);
		
		//Clicking a list item opens the selected countdown in DaysSinceStatusBar
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				final CountdownModel model = countdownModels.get(position);
				
				Intent intent = new Intent(DaysSinceList.this, DaysSinceStatusBar.class);
				intent.putExtra(EXTRA_COUNTDOWN_MODEL_ID, model.getId());
				startActivity(intent);
			}
		}); 
		
		listView.setAdapter(new EfficientAdapter(this));
	}
	
	public List<CountdownModel> getCountdownModels() 
	{
		return countdownModels;
	}

	
	private void loadModels() {

		// MODE_MULTI_PROCESS lets values written by another process be read again when the
		// preferences are fetched.
		settings = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
		
		countdownModels.clear();
		for(int i=1;i<=NUMBER_OF_COUNTDOWNS;i++) {
			CountdownModel model = loadModel(i);
			countdownModels.add(model); 
		}
		
		
		// Same ordering as DaysSinceHelper.loadModels: running models first by ascending day
		// count, stopped ones after.
		Collections.sort(countdownModels, new Comparator<CountdownModel>() {

			@Override
			public int compare(CountdownModel lhs, CountdownModel rhs) 
			{
				if (DaysSinceHelper.isModelRunning(lhs) && DaysSinceHelper.isModelRunning(rhs)) 
				{
					return Long.valueOf(DaysSinceHelper.getDiffinDays(lhs) - DaysSinceHelper.getDiffinDays(rhs)).intValue();
				} 
				else if (DaysSinceHelper.isModelRunning(lhs)) 
				{
					return -1;
				}
				else if (DaysSinceHelper.isModelRunning(rhs)) 
				{
					return 1;
				}
				
				return 0;
			}
		});
	}
	
	
	private CountdownModel loadModel(int i) {
		CountdownModel model = new CountdownModel(i);
		return DaysSinceHelper.LoadModel(model, settings);
	}

	/**
	 * Draws one row per model from the activity's list. The on and off icons are decoded once, in
	 * the constructor.
	 */
	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<CountdownModel>countdownModels;

		private Bitmap mIconON;
		private Bitmap mIconOFF;

		/**
		 * The context must be a DaysSinceList, because the cast fails for any other Context.
		 */
		public EfficientAdapter(Context context) {

			DaysSinceList countdownList = (DaysSinceList) context;
			countdownModels = countdownList.getCountdownModels();

			mInflater = LayoutInflater.from(context);

			mIconON = BitmapFactory.decodeResource(context.getResources(), R.drawable.on_but);
			mIconOFF = BitmapFactory.decodeResource(context.getResources(), R.drawable.off_but);
		}

		public int getCount() {
			return countdownModels.size();
		}

		/**
		 * Returns the position itself, not the model.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates the row layout only when no recycled view is supplied, and stores the found
		 * child views in a ViewHolder tag so recycled rows skip findViewById.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.countdown_list_item, null);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.eventDate = (TextView) convertView.findViewById(R.id.eventDate);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.textColor = (ImageView) convertView.findViewById(R.id.iconColor);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String titleText = countdownModels.get(position).getTitle();
			// An empty title shows the empty_title string instead.
			if ("".equals(titleText)) {
				titleText = convertView.getResources().getString(R.string.empty_title);
			}

			holder.title.setText(titleText);

			// Shows only the date, in full style for the resources' locale, without the time.
			DateFormat format = DateFormat.getDateInstance(DateFormat.FULL, convertView.getResources()
					.getConfiguration().locale);
			
			format.setTimeZone(TimeZone.getDefault());
			holder.eventDate.setText(format.format(countdownModels.get(position).getCalCountdown().getTime()));

			holder.textColor.setImageBitmap(getTextColour(convertView.getContext(), position));

			if (countdownModels.get(position).isServiceSavedToRun()) {
				holder.icon.setImageBitmap(mIconON);
			} else {
				holder.icon.setImageBitmap(mIconOFF);
			}

			return convertView;
		}

		/**
		 * Decodes the swatch bitmap on every call, so each row redraw decodes it again.
		 */
		private Bitmap getTextColour(Context context, int position) {

			int respId = 0;
			switch (countdownModels.get(position).getIntTextColor()) {
			case WHITE:
				respId = R.drawable.white;
				break;

			case GREEN:
				respId = R.drawable.green;
				break;

			default:
				break;
			}

			return BitmapFactory.decodeResource(context.getResources(), respId);
		}

		static class ViewHolder {
			TextView title;
			TextView eventDate;
			ImageView icon;
			ImageView textColor;
		}
	}

}
