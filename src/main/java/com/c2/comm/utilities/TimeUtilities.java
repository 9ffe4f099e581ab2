package com.c2.comm.utilities;

import android.annotation.SuppressLint;
import android.content.Context;

import com.c2.comm.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

@SuppressWarnings("FieldCanBeLocal")
public class TimeUtilities {


    /**
     * Creates a date from the amount of minutes after midnight
     *
     * @param minute A {@code int} representing the number of minutes past midnight
     * @return A {@link Date} with time set to the given minute after midnight of the current day
     */
    public static Date dateFromMinute(int minute) {
        Calendar cl = Calendar.getInstance();
        // Only fields of today's date are changed; minute 1440 sets hour 24, which the lenient
        // Calendar rolls to midnight of the next day.
        cl.set(Calendar.HOUR_OF_DAY, minute / 60);
        cl.set(Calendar.MINUTE, minute % 60);
        cl.set(Calendar.SECOND, 0);
        return cl.getTime();
    }

    /**
     * Creates a date from the amount of seconds after midnight
     *
     * @param second A {@code int} representing the number of seconds past midnight
     * @return A {@link Date} with time set to the correct hour, minute and second on the current day
     */
    public static Date dateFromSecond(int second) {
        Calendar cl = Calendar.getInstance();
        cl.set(Calendar.HOUR_OF_DAY, second / 60 / 60);
        cl.set(Calendar.MINUTE, second % 3600 / 60);
        cl.set(Calendar.SECOND, second % 60);
        return cl.getTime();
    }

    /**
     * @param date The {@link Date} object to get the minute of the day from
     * @return A {@code int} representing the amount of minutes past midnight the {@code date}s time is, for the default {@link TimeZone}
     */
    public static int minuteFromDate(Date date) {
        return minuteFromDate(date, TimeZone.getDefault());
    }

    /**
     * @param date The {@link Date} object to get the minute of the day from
     * @param timeZone The {@link TimeZone} object to get the minute from
     * @return A {@code int} representing the amount of minutes past midnight the {@code date}s time is, for the given {@code timeZone}
     */
    public static int minuteFromDate(Date date, TimeZone timeZone) {
        Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // The zone is set after the instant, so the same moment is read in timeZone.
            cal.setTimeZone(timeZone);
        return 60 * cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE);
    }

    /**
     * @param date The {@link Date} to pull the time from
     * @return A {@code int} representing the amount of seconds past midnight the {@code date}s hour, minute and second is, for the default {@link TimeZone}
     */
    public static int secondsFromDate(Date date) {
        return secondsFromDate(date, TimeZone.getDefault());
    }

    /**
     * @param date The {@link Date} to pull the time from
     * @param timeZone The {@link TimeZone} object to get the seconds from
     * @return A {@code int} representing the amount of seconds past midnight the {@code date}s hour, minute and second is, for the given {@code timeZone}
     */
    public static int secondsFromDate(Date date, TimeZone timeZone) {
        Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.setTimeZone(timeZone);
        return 60 * 60 * cal.get(Calendar.HOUR_OF_DAY) + 60 * cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND);
    }


    /**
     * Attempts to format the duration in a human-readable string. The format is:
     * <ul>
     *   <li>If the duration has a non-zero hours component, uses {@code Hours Minutes Seconds}</li>
     *   <li>If the minutes component is non-zero while the duration has no hours, uses {@code Minutes Seconds}</li>
     *   <li>If the duration has no hours or minutes and has a non-zero milliseconds component, uses {@code Seconds Milliseconds}</li>
     *   <li>Otherwise, uses {@code Seconds}</li>
     * </ul>
     * @param context The {@link Context} object used to get the localized abbreviations contained
     *                in the string resources {@link R.string#hour_abbreviation},
     *                {@link R.string#minute_abbreviation}, {@link R.string#second_abbreviation}
     *                and {@link R.string#millisecond_abbreviation}
     * @param duration The duration to format, in milliseconds
     * @return String representing the duration in a human-readable string in the format described above
     */
    public static String formatDuration(Context context, int duration) {
        // Example: 3723004 ms gives 1h 2m 3s, with the 4 ms dropped because hours are shown.
        int millis = duration % 1000;
        int seconds = duration/1000%60;
        int minute = (duration/1000/60)%60;
        int hour = (duration/1000/60/60);
        if (hour != 0)
            return hour + context.getString(R.string.hour_abbreviation) +
                    " " + minute + context.getString(R.string.minute_abbreviation) +
                    " " + seconds + context.getString(R.string.second_abbreviation);
        if (minute != 0)
            return minute + context.getString(R.string.minute_abbreviation) +
                    " " + seconds + context.getString(R.string.second_abbreviation);
        if (millis != 0)
            return seconds + context.getString(R.string.second_abbreviation) +
                    " " + millis + context.getString(R.string.millisecond_abbreviation);
        return seconds + context.getString(R.string.second_abbreviation);
    }

    /**
     * Return string type that represents time.
     */
    public static String formatSuperShortDuration(Context context, int duration) {
        int millis = duration%1000;
        int second = duration/1000%60;
        int minute = (duration/1000/60)%60;
        int hour = (duration/1000/60/60);

        if(hour!=0) {
            return hour + context.getString(R.string.hour_abbreviation);
        }
        if(minute!=0) {
            return minute+context.getString(R.string.minute_abbreviation);
        }
        if(second!=0) {
            return second+context.getString(R.string.second_abbreviation);
        }
        // Zero duration gives 0 in the millisecond unit.
        return millis + context.getString(R.string.millisecond_abbreviation);
    }

    public static String formatShortDuration(Context context, int duration) {
        int millis = duration%1000;
        int second = duration/1000%60;
        int minute = (duration/1000/60)%60;
        int hour = (duration/1000/60/60);

        String output = "";
        // Non-zero parts are joined with no separator, e.g. 61000 ms gives 1m1s.
        if(hour !=0) {
            output += hour + context.getString(R.string.hour_abbreviation);
        }
        if(minute !=0) {
            output += minute + context.getString(R.string.minute_abbreviation);
        }
        if(second !=0) {
            output += second + context.getString(R.string.second_abbreviation);
        }
        if(millis != 0) {
            output += millis + context.getString(R.string.millisecond_abbreviation);
        }

        if(output.isEmpty())
            output = "0" + context.getString(R.string.second_abbreviation);
        return output;
    }

    /**
     * @param minute The minute past midnight to convert to a time string
     * @param use24Hour Whether or not to show the time as a Twelve- or Twenty-Four hour cycle
     * @return A {@link String} containing the hour, with a shortened AM/PM indicator (the "M" removed) when using a Twelve hour cycle. Does not contain minutes or seconds
     */
    @SuppressLint("SimpleDateFormat")
    public static String convertMinuteToSuperShortTime(int minute, boolean use24Hour) {
        // Clamped to 0..1440; 1440 formats as midnight.
        minute = Math.min(Math.max(minute, 0), 1440);
        SimpleDateFormat sdf = new SimpleDateFormat(use24Hour ? "H" : "ha", Locale.getDefault());
        String format = sdf.format(dateFromMinute(minute));
        // Strips the "M" from the AM/PM indicator
        return format.replaceAll(Pattern.quote("M"), "");
    }

    /**
     * @param minute The minute past midnight to convert to a time string
     * @param removeAMPM Whether or not to strip the "M" from the AM/PM indicators when using a Twelve hour cycle
     * @param use24Hour Whether or not to show the time as a Twelve- or Twenty-Four hour cycle
     * @return A {@link String} containing the time with AM/PM indicators when using a Twelve hour cycle, shortened when {@code removeAMPM} is set. Does not contain seconds
     */
    @SuppressLint("SimpleDateFormat")
    public static String convertMinuteToTime(int minute, boolean removeAMPM, boolean use24Hour) {
        minute = Math.min(Math.max(minute, 0), 1440);
        SimpleDateFormat sdf = new SimpleDateFormat(use24Hour ? "H:mm" : "h:mma", Locale.getDefault());
        String format = sdf.format(dateFromMinute(minute));
        // Strips the "M" from the AM/PM indicator
        return removeAMPM ? format.replaceAll(Pattern.quote("M"), "") : format;
    }

    public static String convertMinuteToHrsMinsSec(long second){
        // Seconds are formatted as h:mm:ss, e.g. -3661 gives -1:01:01.
        boolean isNegative = second < 0;
        second = Math.abs(second);
        String convertTime = String.format(Locale.getDefault(),"%d:%02d:%02d", second / 3600, (second % 3600) / 60, (second % 60));
        return isNegative ? "-" + convertTime : convertTime;
    }

    /**
     * Calculates the amount of overlap of two time ranges specified by two different starts and stops, wrapping them around the amount of minutes in a day
     * @param start1 start time from 0 to 1440
     * @param stop1 stop time from 0 to 1440
     * @param start2 start time from 0 to 1440
     * @param stop2 stop time from 0 to 1440
     * @return The amount of overlap between the specified {@code start1, stop1} to {@code start2, stop2} from zero to the number of minutes in a day
     */
    public static int overlap(int start1, int stop1, int start2, int stop2) {
        // An empty range overlaps nothing.
        if (start1 == stop1 || start2 == stop2)
            return 0;
        if (start1 < stop1 && start2 < stop2) {
            // Both ranges are non-wrapping here; overlap is the shared span, e.g. 60..120 and
            // 90..200 give 30.
            if ((start1 >= start2 && start1 <= stop2) || (stop1 >= start2 && stop1 <= stop2) || (start2 >= start1 && start2 <= stop1)) {
                return Math.min(stop1, stop2) - Math.max(start1, start2);
            } else {
                return 0;
            }
        } else if (start1 > stop1 && start2 > stop2)
            return overlap(start1, 1440, start2, 1440) + overlap(start1, 1440, 0, stop2) +
                    overlap(0, stop1, start2, 1440) + overlap(0, stop1, 0, stop2);
        else if (start1 > stop1)
            return overlap(start1, 1440, start2, stop2) + overlap(0, stop1, start2, stop2);
        else
            return overlap(start1, stop1, start2, 1440) + overlap(start1, stop1, 0, stop2);
    }

    /**
     * Returns the AM/PM designations for the current locale
     * @param offset Which of AM/PM to return. 0 returns the first designator, any other value
     *               returns the second
     * @return A localized string representing the times AM/PM designations
     */
    @SuppressLint("SimpleDateFormat")
    public static String getAMPMString(int offset) {
        // UTC pins the hour, so hour 1 always yields the first marker and hour 13 the second,
        // regardless of the device zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf = new SimpleDateFormat("a", Locale.getDefault());
        sdf.setTimeZone(cal.getTimeZone());

        if(offset ==0){
            cal.set(Calendar.HOUR_OF_DAY, 1);
        } else{
            cal.set(Calendar.HOUR_OF_DAY, 13);
        }
        return sdf.format(cal.getTime());
    }

    /**
     * Minutes going back from start to end, wrapping at midnight: start 60 and end 1380 give 120.
     */
    public static int minuteDifference(int start, int end){
        if(start < end){
            return (start + 1440) - end;
        } else {
            return start - end;
        }
    }

    /**
     * Inclusive at both ends; a wrapping range covers times after start or before end, and equal
     * start and end cover the whole day.
     */
    public static boolean timeContains(int time, int start, int end){
        if(((start < end) && (time >= start && time <= end))
            || (start > end && (time >= start || time <= end))
            || (start == end)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exclusive at both ends; equal start and end match nothing.
     */
    public static boolean timeIsBetween(int now, int start, int end){
        if(((start < end) && (now > start && now < end))
                || (start > end && (now > start || now < end))){
            return true;
        } else {
            return false;
        }
    }

}
