/*
 * Caches display strings for events in a static map keyed by event id: date, start and end times,
 * bracketed rating and upper-case title. Each event is formatted once, until
 * clearPrecalculatedData replaces the map. getPrecalculatedDataForEvent creates the map and the
 * entry on demand, while createForEvent fills entries and overwrites existing ones.
 */
package nz.co.solrovik.skyconrad.model;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import nz.co.solrovik.skyconrad.utils.Utils;

public class PrecalculatedEventData {
    private static HashMap<String, PrecalculatedEventData> precalculatedHomeSectionEventData;

    private String formattedDateString;
    public String formattedStartTimeString;
    public String formattedEndTimeString;
    public String formattedRatingString;
    public String formattedTitleString;

    public String getFormattedDateString() {
        return formattedDateString;
    }

    public static void clearPrecalculatedData() {
        precalculatedHomeSectionEventData = new HashMap<>();
    }

    /**
     * On a miss, builds the entry and then reads it back; a later event with the same id gets the
     * first one's cached strings.
     */
    public static PrecalculatedEventData getPrecalculatedDataForEvent(Event event) {
        if (precalculatedHomeSectionEventData == null) {
            clearPrecalculatedData();
        }

        PrecalculatedEventData data = precalculatedHomeSectionEventData.get(event.id);

        if (data == null) {
            createForEvent(event);
        }

        data = precalculatedHomeSectionEventData.get(event.id);

        return data;
    }

    /**
     * Writes straight into the static map, so the map must already exist: call
     * clearPrecalculatedData or getPrecalculatedDataForEvent first.
     */
    public static void createForEvent(Event event) {
        PrecalculatedEventData data = new PrecalculatedEventData();
        String rating = "";
        // A rating "M" becomes "(M)"; a null or empty rating gives an empty string.
        if (event.rating != null && event.rating.length() > 0) {
            rating = String.format("(%s)", event.rating);
        }

        Calendar startOrEndDateTime = Calendar.getInstance();
        // Widens to long before multiplying, since seconds such as 1,700,000,000 times 1000 would
        // overflow an int.
        startOrEndDateTime.setTimeInMillis((long) event.start * 1000);
        data.formattedDateString = Utils.homeScreenEventDateStringFromDate(startOrEndDateTime);

        startOrEndDateTime = Calendar.getInstance();
        startOrEndDateTime.setTimeInMillis((long) event.start * 1000);
        data.formattedStartTimeString = Utils.nowPlayingProgressBarDateStringFromDate(startOrEndDateTime);

        startOrEndDateTime = Calendar.getInstance();
        startOrEndDateTime.setTimeInMillis((long) event.end * 1000);
        data.formattedEndTimeString = Utils.nowPlayingProgressBarDateStringFromDate(startOrEndDateTime);

        data.formattedRatingString = rating;
        // Locale.ENGLISH keeps upper-casing independent of the device language.
        data.formattedTitleString = event.title.toUpperCase(Locale.ENGLISH);

        precalculatedHomeSectionEventData.put(event.id, data);
    }
}
