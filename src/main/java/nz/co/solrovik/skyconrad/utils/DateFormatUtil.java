/*
 * Converts between time strings, epoch milliseconds and Date values, and computes current and
 * future dates for New Zealand. The NZ methods set the JVM's default time zone to Pacific/Auckland
 * as a side effect, which changes how every later Calendar, SimpleDateFormat and Date.toString in
 * the process reads wall-clock time, including getTimeStamp.
 */
package nz.co.solrovik.skyconrad.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class DateFormatUtil {

    //UTC format
    public static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    //Time format
    public static String getFormattedTime(long longTime, String format) {
        SimpleDateFormat currTime = new SimpleDateFormat(format);
        // Formatting uses GMT whatever the device zone, so 0 with "HH:mm" gives "00:00".
        currTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        return currTime.format(new Date(longTime));
    }

    //Get date time using New Zealand timezone
    public static Date getNZDate(String dateTime) {
        Date nzDateTime = null;
        if(dateTime != null && dateTime.length() > 0) {
            Calendar calendar = Calendar.getInstance();
            // Joda parses an ISO-8601 string; the returned Date holds the same instant, since a
            // Date carries no zone, and null or empty input returns null.
            DateTime dateTimeObj = DateTime.parse(dateTime);
            calendar.setTimeInMillis(dateTimeObj.getMillis());
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
            nzDateTime = new Date(calendar.getTimeInMillis());
        }

        return nzDateTime;
    }

    //return timestamp for formatted date
    public static long getTimeStamp(String dateTime, String format) {
        long timeStamp = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            Date formattedDate = sdf.parse(dateTime);
            timeStamp = formattedDate.getTime();
        } catch(ParseException parseExcep) {
            parseExcep.printStackTrace();
            // -1 marks a parse failure; a result of 0 is the epoch, not an error.
            timeStamp = -1;
        }

        return timeStamp;
    }

    //Get current New Zealand date time
    public static Date getCurrentNZDate() {
        Calendar calendar = Calendar.getInstance();
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
        return new Date(calendar.getTimeInMillis());
    }

    //Get Future dates of current date
    public static Date getFutureDate(int days) {
        Date nzDate = getCurrentNZDate();
        // Created after getCurrentNZDate changed the default zone, so days are added in Auckland
        // calendar terms: one day across a daylight-saving change moves the instant by 23 or 25
        // hours.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nzDate);
        calendar.add(Calendar.DATE, days);
        return new Date(calendar.getTimeInMillis());
    }

}
