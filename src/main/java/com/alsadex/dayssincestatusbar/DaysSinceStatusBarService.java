/*
 * Keeps one ongoing status-bar notification per running counter, whose small icon is a drawable
 * chosen from the day count and text colour. onStartCommand reads the "StartORStop" preference and
 * either starts or stops one model, or starts or stops models 1 and 2. startDateDisplay shows a
 * counter or, if its date is invalid, stops it. One counter is held as the service's foreground
 * notification, its id saved as "forgroundCountdown", while others are posted separately. When a
 * counter is shown, setAlarm schedules a broadcast to DaysSinceStatusBarChanged at the next local
 * midnight. stopNotification hands the foreground slot to another counter and stops the service
 * once no model is marked running.
 */
package com.alsadex.dayssincestatusbar;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.alsadex.dayssincestatusbar.model.CountdownModel;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 *
 * This service shows the running counters in the status bar.
 * It is started on boot and sets an alarm to refresh the counters every midnight.
 */
public class DaysSinceStatusBarService extends Service {


    private NotificationManager mNM;
    /**
     * Static and not final; every notification id in this service is this value plus an offset:
     * the counter id, or 999 for the placeholder.
     */
    private static int COUNTDOWN_NOTIFICATIONS_ID = R.layout.countdown_icon_selection;
    private Context context;
    int textColour = 0;
    /**
     * Holds the last alarm intent so stopNotification can cancel it; when it is null, an equal
     * intent is rebuilt there.
     */
    private PendingIntent pendingIntent;
    /**
     * Reset at the start of each command, set by startDateDisplay when a counter is shown, and
     * read at the end of onStartCommand to decide whether to schedule the midnight refresh.
     */
    private boolean shouldSetAlarm = false;
    /**
     * Shared by the placeholder and the counter notifications; the channel itself is created only
     * in showNotification, on Android O and later.
     */
    String NOTIFICATION_CHANNEL_ID = "counter_in_status_channel";






    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not supported; the service is driven only through start commands.
        return null;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Create notification to be displayed while the service runs
        Notification n = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Days Since in status bar")
                .setContentText("Days Since in status bar")
                .build();
        // On Android O and later, a service started with startForegroundService must call
        // startForeground promptly, so a placeholder is shown before any preferences are read.
        startForeground(COUNTDOWN_NOTIFICATIONS_ID + 999, n);



        System.out.println("DaysSinceStatusBarService: onStartCommand");
        context = getApplicationContext();
        // MODE_MULTI_PROCESS makes values written by other components visible here; getSharedPref
        // opens the same file.
        SharedPreferences sharedPref = context.getSharedPreferences("com.alsadex.dayssincestatusbar", Context.MODE_MULTI_PROCESS);


        // "StartModel" and "StopModel" act on one model, "StartAll" (the default when the key is
        // absent) restores saved counters, and any other value stops models 1 and 2.
        String startStopModel = sharedPref.getString("StartORStop", "StartAll");
        shouldSetAlarm = false;

        //If we're processing a new countdown, or adding a new one. We run only the relevant one.
        if(startStopModel.equals("StopModel") || startStopModel.equals("StartModel")) {

            // -1 is the default when no id was stored; an id that isModelIdValid rejects passes
            // null to LoadModel.
            int iModelToRun = getSharedPref().getInt("ModelToStartStop", -1);
            CountdownModel countdownModel = DaysSinceHelper.LoadModel(DaysSinceHelper.isModelIdValid(iModelToRun) ? new CountdownModel(iModelToRun) : null, sharedPref);

            if(startStopModel.equals("StartModel")){
                startDateDisplay(context, countdownModel);
            } else if(startStopModel.equals("StopModel")){
                stopNotification(context, countdownModel.getId());
            }



        } else {


            System.out.println("DaysSinceStatusBarService:  DaysSinceList.START_ALL");

            // Only model ids 1 and 2 are visited.
            for(int model = 1; model < 3; model++) {
                CountdownModel countdownModel = new CountdownModel(model);
                // The run flag is stored under the model's id string followed by "serviceRunning".
                countdownModel.setServiceSavedToRun(getSharedPref().getBoolean(countdownModel.getIdAsString() + "serviceRunning", false));
                System.out.println("onReceive = model.isServiceSavedToRun() == " + countdownModel.getIdAsString() + " == " + countdownModel.isServiceSavedToRun() );
                if (startStopModel.equals("StartAll")) {
                    //When rebooting just start all the relevant countdowns.
                    if (countdownModel.isServiceSavedToRun()) {
                        // These fields are loaded only for models marked running; defaults are
                        // false, colour 0, an empty title, a target time of 0 and max priority
                        // true.
                        countdownModel.setStartOnBoot(getSharedPref().getBoolean(DaysSinceHelper.getStartOnBootId(countdownModel), false));
                        countdownModel.setIntTextColor(getSharedPref().getInt(DaysSinceHelper.getTextColorId(countdownModel), 0));
                        countdownModel.setTitle(getSharedPref().getString(DaysSinceHelper.getTitleId(countdownModel), ""));
                        countdownModel.setCalCountdown(getSharedPref().getLong(DaysSinceHelper.getTargetDateId(countdownModel), 0));
                        countdownModel.setUseMaxPriorityFlag(getSharedPref().getBoolean(DaysSinceHelper.getIsMaxPriorityIcon(countdownModel), true));
                        startDateDisplay(context, countdownModel);
                    }
                } else {
                    // stopNotification may redisplay another counter and may call stopSelf once
                    // nothing is marked running.
                    stopNotification(context, countdownModel.getId());
                    // stopNotification can call startDateDisplay for another counter, which sets
                    // the flag; clearing it keeps the stop path from scheduling an alarm.
                    shouldSetAlarm = false;
                }
            }
        }

        //Schedule for midnight if a countdown or count up is running
        if(shouldSetAlarm) {
            // At most one alarm is scheduled per command, however many counters were shown.
            setAlarm(context);
        }

        // The system recreates the service after killing it.
        return START_STICKY;
    }





    /**
     * Opens the same preferences file as onStartCommand on every call rather than caching it.
     */
    private SharedPreferences getSharedPref(){
        Context c = getApplicationContext();
        SharedPreferences sharedPref = c.getSharedPreferences("com.alsadex.dayssincestatusbar", Context.MODE_MULTI_PROCESS);
        return sharedPref;
    }



    /**
     * Each model still marked running is passed to stopNotification, which also cancels the
     * midnight alarm.
     */
    @Override
    public void onDestroy() {
        Context c = getApplicationContext();
        List<CountdownModel> models = new LinkedList<>();
        DaysSinceHelper.loadModels(getSharedPref(), models);
        for(CountdownModel model : models){
            if(model.isServiceSavedToRun()) {
                stopNotification(c, model.getId());
            }
        }
    }




    /**
     * Models not marked running are ignored. A valid date shows the notification and requests the
     * alarm, while an invalid date removes the notification and clears the saved run state through
     * stopCountDown.
     */
    private void startDateDisplay(Context context, CountdownModel countdownModel) {

        Calendar savedCal = countdownModel.getCalCountdown();
        DaysSinceHelper.printDate(savedCal, "Saved Model Date:  ");
        DaysSinceHelper.printDate(DaysSinceHelper.initializeDate(Calendar.getInstance(TimeZone.getDefault())), "CURRENT Date:  ");

        // The same difference picks the icon drawable and the title wording.
        long daydiffs = DaysSinceHelper.getDiffinDays(countdownModel);
        System.out.println( "DIFF IN DAYS : " + daydiffs );
        System.out.println( "countdownModel.isServiceSavedToRun() : " + countdownModel.isServiceSavedToRun() );
        System.out.println( "DaysSinceHelper.isDateValid(countdownModel) : " + DaysSinceHelper.isDateValid(countdownModel) );


        if(DaysSinceHelper.isDateValid(countdownModel) && countdownModel.isServiceSavedToRun()) {

            // For example, a difference of 12 with WHITE text looks up the drawable "c0_12".
            int iconId = getIconId(context, String.valueOf(daydiffs), countdownModel);

            showNotification(context, iconId, statusTitleBuilder(context, countdownModel, daydiffs), statusBuilder(context, countdownModel), countdownModel);
            shouldSetAlarm = true;

        }else if(countdownModel.isServiceSavedToRun()){
            //The date is invalid, so this countdown is stopped.

            stopNotification(context, countdownModel.getId());
            DaysSinceHelper.stopCountDown(countdownModel, getSharedPref());
            System.out.println("STOPPING --- stopNotification");

        }

    }






    /**
     * Setting an alarm to trigger at the next midnight.
     */
    public void setAlarm (Context c) {

        // Calendar is lenient by default, so adding one to DAY_OF_YEAR rolls over the year end;
        // 21:30 on day 100 becomes 00:00:00.000 on day 101.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Intent alarm = new Intent(c, DaysSinceStatusBarChanged.class);
        // The intent and request code 0 are the same on every call, so cancelling first leaves
        // only one pending alarm. RTC does not wake the device; the alarm is delivered once it is
        // awake.
        pendingIntent = PendingIntent.getBroadcast(c, 0, alarm, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am =( AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        am.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
        System.out.println("SETTING ALARM 1.7.4-----------------");

    }







    /**
     * A difference of 0 yields the R.string.is text followed by the title; any other value,
     * negative included, uses R.string.to.
     */
    private String statusTitleBuilder(Context c, CountdownModel countdownModel, long totalTilLive){
        StringBuilder sb = new StringBuilder();
        if(totalTilLive == 0){
            sb.append(c.getResources().getString(R.string.is) + " " + countdownModel.getTitle());
        }else{
            sb.append(c.getResources().getString(R.string.to) + " " + countdownModel.getTitle());
        }

        return sb.toString();
    }


    private String statusBuilder(Context c, CountdownModel countdownModel){

        // Formats the target date in full style for the device locale, in the default time zone.
        DateFormat format = DateFormat.getDateInstance(DateFormat.FULL, c.getResources().getConfiguration().locale);
        format.setTimeZone(TimeZone.getDefault());


        StringBuilder sb = new StringBuilder();
        sb.append(format.format(countdownModel.getCalCountdown().getTime()));

        return sb.toString();


    }




    /**
     * The lint suppression covers the channel calls, which the SDK check below guards.
     */
    @SuppressLint("NewApi")
    private void showNotification(Context c, int iconID, String title, String subTitle, CountdownModel countdownModel) {


        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        int importance = 0;
        // Create a notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_LOW;
            // Runs on every notification; creating a channel that already exists does not change
            // its importance.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, importance);
            mChannel.setDescription(NOTIFICATION_CHANNEL_ID);
            // Configure the notification channel.
            notificationManager.createNotificationChannel(mChannel);
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c, NOTIFICATION_CHANNEL_ID);

        // The small icon carries the day count, so the number appears in the status bar itself.
        notificationBuilder.setContentTitle("").setContentText("")
                .setSmallIcon(iconID).setLargeIcon(null);


        int countdownId = countdownModel.getId();

        Intent resultIntent = new Intent(c, DaysSinceList.class);
        // Request code 0 and flags 0 make every counter's tap open DaysSinceList through the same
        // pending intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(c, 0,  resultIntent, 0);
        notificationBuilder.setContentIntent(resultPendingIntent);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(subTitle);


        notificationBuilder.setOngoing(true);

        int buildVersion = Build.VERSION.SDK_INT;
        // Priority matters only before O; from O on, the LOW channel importance governs.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if(buildVersion >= Build.VERSION_CODES.JELLY_BEAN && countdownModel.isUseMaxPriorityFlag()){
                // Shows up on top of any icon on the notification pannel
                notificationBuilder.setPriority(Notification.PRIORITY_MAX);

            }else if(buildVersion >= Build.VERSION_CODES.JELLY_BEAN){
                notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);

            }
        }



        Notification nf = notificationBuilder.build();
        if(buildVersion>=Build.VERSION_CODES.LOLLIPOP){
            // VISIBILITY_SECRET hides the notification on a secure lock screen.
            nf.visibility = Notification.VISIBILITY_SECRET;
        }

        //if this notification is not already in foreground. Start it. Otherwise display countdown text if 1 notification
        // if all notifications then display last on
        int forgroundCountdown = getSharedPref().getInt("forgroundCountdown", -1);
        // If no counter holds the foreground, or this one already does, it becomes the foreground
        // notification under the base id plus its own id and is recorded in preferences.
        if(forgroundCountdown == -1 || forgroundCountdown == countdownId){
            //This is the first notification just show it and save it to the prefs.

            stopForeground(true);
            // stopForeground(true) first removes the previous foreground notification so it does
            // not linger beside the new one.
            startForeground(COUNTDOWN_NOTIFICATIONS_ID + countdownId, nf);
            DaysSinceHelper.saveForgroundCountdown(getSharedPref(), countdownId);

        }else{
            //The notification in the forground is different from this one. Refresh the foreground one and show this one separately.
            CountdownModel countdownModelToReport = DaysSinceHelper.loadModel(getSharedPref(), forgroundCountdown);
            // Redisplaying the foreground counter re-enters showNotification, where its id matches
            // the saved one, so this recursion stops after one level.
            startDateDisplay(c, countdownModelToReport);

            mNM = (NotificationManager)c.getSystemService(NOTIFICATION_SERVICE);
            mNM.cancel(COUNTDOWN_NOTIFICATIONS_ID + countdownId );

            // Send the notification.
            // We use a layout id because it is a unique number. We use it later to cancel.
            mNM.notify( countdownId + COUNTDOWN_NOTIFICATIONS_ID , nf);

        }


    }


    /**
     * WHITE and the default case look up "c0_<days>", GREEN looks up "c3_<days>". getIdentifier
     * returns 0 when no drawable has that name, and WHITE and GREEN then fall back to their
     * "500plus" drawables.
     */
    private int getIconId(Context c, String days, CountdownModel countdownModel) {
        int iconId = 0;
        // The icon is a drawable named after the text colour and the number of days
        switch(countdownModel.getIntTextColor()){
            case DaysSinceList.WHITE:
                String colourCode = "c" + String.valueOf(0);
                iconId = c.getResources().getIdentifier(colourCode + "_" + days, "drawable", c.getPackageName());
                if(iconId <= 0){
                    iconId = R.drawable.c0_500plus;
                }
                break;

            case DaysSinceList.GREEN:
                iconId = c.getResources().getIdentifier("c3_" + days, "drawable", c.getPackageName());

                if(iconId <= 0){
                    iconId = R.drawable.c3_500plus;
                }
                break;
            default:
                iconId = c.getResources().getIdentifier("c0_" + days, "drawable", c.getPackageName());
                break;
        }

    return iconId;
    }






    public void stopNotification(Context c, int countdownId) {
        //Stop all notifications here

        int forgroundCountdown = getSharedPref().getInt("forgroundCountdown", -1);
        List<CountdownModel>models = new LinkedList<>();
        DaysSinceHelper.loadModels(getSharedPref(), models);

        //Get the forground notification. If its the one we are closing we need to set another one.
        if(forgroundCountdown == countdownId){
            stopForeground( true );
            DaysSinceHelper.saveForgroundCountdown(getSharedPref(), -1);

            //Start another notification -- If there is one
            for(CountdownModel countdownModel : models){
                if(countdownModel.isServiceSavedToRun()){
                    if(mNM == null){
                        mNM = (NotificationManager)c.getSystemService(NOTIFICATION_SERVICE);
                    }

                    mNM.cancel(countdownModel.getId() + COUNTDOWN_NOTIFICATIONS_ID);
                    startDateDisplay(c, countdownModel);
                    break;
                }
            }

        }else{
            // When a different counter is stopped, the foreground counter is redisplayed so it
            // stays current.
            CountdownModel countdownModel = DaysSinceHelper.loadModel(getSharedPref(), forgroundCountdown);
            startDateDisplay(c, countdownModel);
        }

        if(mNM == null){
            mNM = (NotificationManager)c.getSystemService(NOTIFICATION_SERVICE);
        }

        // In both branches: the counter's own notification can outlive the placeholder's
        // startForeground, which stopForeground above does not remove.
        mNM.cancel(countdownId + COUNTDOWN_NOTIFICATIONS_ID);

        // The rebuilt intent matches the one from setAlarm (same component, request code 0), so
        // either branch cancels the pending midnight alarm.
        AlarmManager am =( AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if(pendingIntent != null){
            am.cancel(pendingIntent);
        }else{
            Intent alarm = new Intent(c, DaysSinceStatusBarChanged.class);
            pendingIntent = PendingIntent.getBroadcast(c, 0, alarm, PendingIntent.FLAG_ONE_SHOT);
            am.cancel(pendingIntent);
        }



        // The service stops itself only when no saved model is marked running.
        boolean countdownFound = false;
        for(CountdownModel countdownModel : models){
            if(countdownModel.isServiceSavedToRun()){
                countdownFound = true;
                break;
            }
        }

        if(!countdownFound){
            stopSelf();
        }

    }







}
