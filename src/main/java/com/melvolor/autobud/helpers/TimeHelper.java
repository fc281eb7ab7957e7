/*
 * Formats Unix timestamps given in seconds, and durations, for display: clock times, dates in
 * several locale patterns, relative message ages and hours-and-minutes strings. Every timestamp is
 * multiplied by 1000 to get milliseconds. Only getMessageDate uses the Context given to the
 * constructor; the other methods are static and take what they need as parameters.
 */
package com.melvolor.autobud.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;

import com.melvolor.autobud.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class TimeHelper {

    private final Context context;

    public TimeHelper(Context context) {
        this.context = context;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getTimeFromTimestamp(Context context, long timestamp){
        SimpleDateFormat formatter;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp*1000L);
        // hh is a 12-hour clock with no AM/PM marker, so 15:05 shows as 03:05.
        if(!DateFormat.is24HourFormat(context)) {
            formatter = new SimpleDateFormat("hh:mm");
        }else{
            formatter = new SimpleDateFormat("HH:mm");
        }
        return formatter.format(calendar.getTime());
    }

    public static String getTimeFromSeconds(long seconds){
        // Leftover seconds are dropped. For example, 3725 gives 1 hour with 125 seconds left,
        // which is 2 minutes, so the result is "1:02".
        long hours = seconds/3600;
        seconds = seconds%3600;
        long minutes = seconds/60;
        return String.format(Locale.getDefault(), "%d:%02d", hours, minutes);
    }

    public static String getDateFromTimestamp(long timestamp, String pattern){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp*1000L);
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(calendar.getTime());

    }

    public static String getDateFromTimestamp(long timestamp) {
        SimpleDateFormat df = (SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
        String pattern = df.toLocalizedPattern();

        return getDateFromTimestamp(timestamp,pattern);
    }

    public static String getDateFromTimestampFormated(long timestamp) {
        SimpleDateFormat df = (SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        String pattern = df.toLocalizedPattern();
        // Removes the year letters together with one adjoining non-word character on each side.
        // For example, M/d/yy becomes M/d, and dd.MM.yyyy becomes dd.MM.
        pattern = pattern.replaceAll("\\W?[Yy]+\\W?","");
        return getDateFromTimestamp(timestamp,pattern);
    }


    public static String getDateFromTimestampFormatedMedium(long timestamp) {
        SimpleDateFormat df = (SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        String pattern = df.toLocalizedPattern();

        return getDateFromTimestamp(timestamp,pattern);
    }


    /**
     * date is in seconds. diff counts calendar days from the message's local midnight to now,
     * while diffDays counts whole 24-hour periods elapsed. Using both lets a message from late
     * yesterday that is less than a day old still show in hours or minutes.
     */
    public String getMessageDate(Long date){

        Calendar rightNow = Calendar.getInstance();
        Date currentDate = rightNow.getTime();

        Calendar msgDate = Calendar.getInstance();
        msgDate.setTimeInMillis(date*1000L);

        GregorianCalendar gc = new GregorianCalendar(msgDate.get(Calendar.YEAR), msgDate.get(Calendar.MONTH),msgDate.get(Calendar.DAY_OF_MONTH), 0,0,0);
        long diffSeconds = rightNow.getTime().getTime() / 1000 - date;
        int diff = Days.daysBetween(new DateTime(gc),new DateTime(currentDate)).getDays();
        int diffDays = (int) TimeUnit.SECONDS.toDays(diffSeconds);

        // For a message sent at 23:30 yesterday and read at 01:00, diff is 1 and diffDays is 0.
        // hours is then 1, giving date_h with 1.
        if(diff == 0 || (diff == 1 && diffDays == 0) ) {
            long hours = TimeUnit.SECONDS.toHours(diffSeconds);

            if (hours == 0) {
                // hours is 0 here, so the subtraction leaves the plain minute count. A future
                // timestamp gives a negative value, which shows as now.
                long minutes = TimeUnit.SECONDS.toMinutes(diffSeconds) - (TimeUnit.SECONDS.toHours(diffSeconds) * 60);
                if (minutes == 0 || minutes < 0) {
                    return context.getResources().getString(R.string.now);
                } else {
                    return String.format(context.getResources().getString(R.string.date_m), "" + minutes);
                }
            }else{
                return String.format(context.getResources().getString(R.string.date_h), "" + hours);
            }
        }else if (diff == 1){
            return context.getResources().getString(R.string.yesterday);
        }else if (diff > 6 && (diff%7 == 0 || diff%7 > 0)){

            int weeks = diff/7;

            if(weeks< 5){
                return String.format(context.getResources().getString(R.string.date_w), ""+weeks);
            } else{

                int month = weeks/4;
                return String.format(context.getResources().getString(R.string.date_month), ""+month);
            }
        } else {
            // Covers 2 to 6 days, and also a negative diff when the timestamp falls on a later
            // calendar day.
            return String.format(context.getResources().getString(R.string.date_d), ""+diff);
        }

    }

    /**
     * Both arguments are in seconds. The result is whole days, truncated, so 172799 seconds gives
     * 1.
     */
    public static int getMessageExpireDate(Long startDate, Long endDate){

        Long diff = endDate - startDate;

        return (int) TimeUnit.SECONDS.toDays(diff);

    }


    /**
     * Calendar months are zero-based, hence the +1. Any order other than 0 or 1 yields an empty
     * string.
     */
    public static String getDateFromTimestamp(long timestamp, int order){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp*1000L);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        // order 0: day/month, order 1: month/day
        if (order == 0) {
            return String.format(Locale.getDefault(),"%02d/%02d",day,month);
        }else if(order == 1) {
            return String.format(Locale.getDefault(),"%02d/%02d",month,day);
        }else{
            return "";
        }
    }

    /**
     * For example, 5400 seconds gives 1 hour and 30 minutes, passed as two integers to the
     * time_lbl format.
     */
    public static String getTravelTimeWithUnitsButtons(Context context, int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds - hours * 3600) / 60;
        return String.format(context.getResources().getString(R.string.time_lbl),hours,minutes);

    }
}
