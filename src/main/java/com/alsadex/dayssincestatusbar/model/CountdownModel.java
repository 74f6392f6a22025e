/*
 * Holds the settings of one countdown: its id, title, target date as a Calendar, text colour and
 * three flags for boot start, a saved run state and max priority. Both constructors build an
 * inactive model with an empty title and colour 0, and take their date from the current time in
 * the default time zone, passed through DaysSinceHelper.initializeDate.
 */
package com.alsadex.dayssincestatusbar.model;

import com.alsadex.dayssincestatusbar.DaysSinceHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class CountdownModel {

    boolean isActive;
    int id;
    String title;
    Calendar calCountdown;
    int intTextColor;
    /**
     * The three flags are not set by either constructor, so they start false.
     */
    boolean StartOnBoot;
    boolean ServiceSavedToRun;
    boolean useMaxPriorityFlag;

    public CountdownModel() {

        this.isActive = false;
        this.id = 1;
        this.calCountdown = Calendar.getInstance(TimeZone.getDefault());
        this.calCountdown = DaysSinceHelper.initializeDate(this.calCountdown);
        this.title = "";
        this.intTextColor = 0;

    }

    /**
     * Sets the same defaults as the no-argument constructor, except that id becomes iId.
     */
    public CountdownModel(int iId) {

        this.isActive = false;
        this.id = 1;
        this.calCountdown = Calendar.getInstance(TimeZone.getDefault());
        this.calCountdown = DaysSinceHelper.initializeDate(this.calCountdown);
        this.id = iId;
        this.title = "";
        this.intTextColor = 0;

    }

    public int getId() {
        return id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public void setId(int iId) {
        this.id = iId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String sTitle) {
        this.title = sTitle;
    }

    /**
     * Returns the stored Calendar itself, so changing it also changes this model.
     */
    public Calendar getCalCountdown() {
        return calCountdown;
    }

    /**
     * Stores the given reference. A null here makes the other two overloads throw
     * NullPointerException.
     */
    public void setCalCountdown(Calendar calCountdown) {
        this.calCountdown = calCountdown;
    }

    /**
     * Month is Calendar's zero-based field, so 0 is January. Time-of-day fields are left as they
     * were.
     */
    public void setCalCountdown(int year, int month, int day) {
        this.calCountdown.set(Calendar.YEAR, year);
        this.calCountdown.set(Calendar.MONTH, month);
        this.calCountdown.set(Calendar.DATE, day);
    }

    public void setCalCountdown(long timeInMillis) {

        // Zero or negative values are ignored, so passing 0 leaves the date unchanged.
        if (timeInMillis > 0) {
            this.calCountdown.setTimeInMillis(timeInMillis);
        }

    }

    public int getIntTextColor()  { return intTextColor; }

    public void setIntTextColor(int intTextColor) { this.intTextColor = intTextColor; }

    public boolean isStartOnBoot() {
        return StartOnBoot;
    }

    public void setStartOnBoot(boolean start) {
        StartOnBoot = start;
    }

    public boolean isServiceSavedToRun() {
        return ServiceSavedToRun;
    }

    public void setServiceSavedToRun(boolean ServiceSavedToRun) {
        this.ServiceSavedToRun = ServiceSavedToRun;
    }

    public boolean isUseMaxPriorityFlag() {
        return useMaxPriorityFlag;
    }

    public void setUseMaxPriorityFlag(boolean useMaxPriorityFlag) {
        this.useMaxPriorityFlag = useMaxPriorityFlag;
    }
}
