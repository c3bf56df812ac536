/*
 * Wraps a timestamp in seconds since the epoch and turns it into text in the device's default time
 * zone and locale, using Calendar. The constructor records the time and flags whether its minute
 * is exactly 30. Three formatters produce a long 12-hour date string, a 24-hour HH:MM string, or a
 * zero-padded 12-hour string with am/pm.
 */
package nz.co.solrovik.skyconrad.skyepg.epgGrid.models;

import java.util.Calendar;
import java.util.Locale;

public class EPGTimeData {

    private long time;
    private boolean halfHour = false;

    public EPGTimeData(long time) {
        setTime(time);
    }

    public String formattedTime() {
        return formatFullTime(getTime());
    }

    public String shortFormattedTime() {
        return formatHourMinute(getTime());
    }

    private static String formatFullTime(long time) {
        // TODO: investigate better way to do this in with special support for things like AM/PM

        Calendar cal = Calendar.getInstance();
        // The stored time is in seconds and Calendar works in milliseconds, so it is scaled here
        // and in the other formatters.
        cal.setTimeInMillis(time * 1000);
        int hour = cal.get(Calendar.HOUR);

        // Calendar.HOUR runs 0–11, so midnight and noon both read 0 and are shown as 12.
        if (hour == 0) {
            hour = 12;
        }

        int ampmInt = cal.get(Calendar.AM_PM);
        String ampm;
        if (ampmInt == Calendar.AM) {
            ampm = "am";
        } else {
            ampm = "pm";
        }
        int minute = cal.get(Calendar.MINUTE);

        String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        int dateOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        String month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());

        // The hour is not padded and the day and month names follow the default locale; e.g. 14:05
        // on Tuesday the 3rd of March gives "2:05pm Tue, 3 Mar" in an English locale.
        String fullDate = String.format("%d:%02d%s %s, %d %s", hour, minute, ampm, day, dateOfMonth, month);
        return fullDate;
    }

	public String shortFormattedTime12Hours() {
		return formatHourMinute12(getTime());
	}

    private static String formatHourMinute(long time) {

        // TODO: investigate better way to do this

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        String formattedString = String.format("%02d:%02d",hour, minute);

        return formattedString;
    }

	private static String formatHourMinute12(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time * 1000);
		int ampmInt = cal.get(Calendar.AM_PM);
		String ampm;
		if (ampmInt == Calendar.AM) {
			ampm = "am";
		} else {
			ampm = "pm";
		}

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		// HOUR_OF_DAY runs 0–23, so 13–23 map to 1–11, 0 becomes 12 and 12 stays 12; e.g. 13:07
		// gives "01:07 pm" and 00:30 gives "12:30 am".
		if(hour > 12){
			hour = hour % 12;
		} else if(hour == 0){
			hour = 12;
		}

		String formattedString = String.format("%02d:%02d %s",hour, minute, ampm);
		return formattedString;
	}

    public long getTime() {
        return time;
    }

    private void setTime(long time) {
        this.time = time;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time * 1000);
        int minutes = cal.get(Calendar.MINUTE);
        // halfHour starts false and is set only here. Since setTime is private and called once
        // from the constructor, it never needs resetting. Seconds are ignored, so 10:30:45 still
        // counts as a half hour.
        if (minutes == 30) {
            this.halfHour = true;
        }
    }

    public boolean isHalfHour() {
        return this.halfHour;
    }
}
