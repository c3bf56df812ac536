/*
 * Keeps display, data-usage, timeout, parental-control, streaming, notification and update values
 * in one private SharedPreferences file whose name and keys are string resources. Every method is
 * static, opens the file from the Context, and does a single read or a single write through apply,
 * so the only shared state is the file itself. Each getter supplies its own default for an absent
 * key, and these defaults differ across the class: -1, 0, 4, false, true, an empty string or null.
 * Time values passed in as Calendar are stored only as epoch milliseconds, and the one Calendar
 * loader rebuilds an instance from those millis.
 */
package nz.co.solrovik.skyconrad.utils.sharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

import nz.co.solrovik.skyconrad.R;

public class SettingSharedPrefData {

    /**
     * Stores colorRes exactly as passed. Nothing here checks it against any resource, so
     * loadTintColor returns whatever int was last saved.
     */
    public static void saveTintColor(Context context, int colorRes) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name),
                Context.MODE_PRIVATE).edit();
        editor.putInt(context.getResources().getString(R.string.shared_pref_tint_color), colorRes);
        editor.apply();
    }

    /**
     * Needed because loadTintColor returns 4 for an absent key, so a stored 4 and no value look
     * the same; contains tells the two cases apart.
     */
    public static boolean savedTintColorExists(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        return sharedPreferences
                .contains(context.getResources().getString(R.string.shared_pref_tint_color));
    }

    /**
     * Falls back to 4 when no colour is stored. Call savedTintColorExists first if that case must
     * be handled differently.
     */
    public static int loadTintColor(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name),Context.MODE_PRIVATE);

        return sharedPreferences.getInt(context.getResources()
                .getString(R.string.shared_pref_tint_color), 4);
    }

    /**
     * Overwrites the counter with the given seconds rather than adding to it. Any accumulation is
     * up to the caller, for example load 120, add 30, then save 150.
     */
    public static void saveMobileConsumptionTimeSeconds(Context context, int timeSeconds) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name),
                Context.MODE_PRIVATE).edit();

        editor.putInt(context.getResources().getString(R.string.shared_pref_mobile_data_consumption_key), timeSeconds);
        editor.apply();
    }

    /**
     * Has two fallbacks: -1 when the key is absent, and 0 when the key holds a value of another
     * type, because getInt throws ClassCastException in that case. So -1 means never saved, while
     * 0 means either a real zero or an unreadable value.
     */
    public static int loadMobileConsumptionTimeSeconds(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        try{
            return sharedPreferences.getInt(context.getResources().getString(R.string.shared_pref_mobile_data_consumption_key), -1);
        }catch (ClassCastException e){
            return 0;
        }
    }

    /**
     * Keeps only the instant as epoch milliseconds, not the Calendar's time zone. A null Calendar
     * throws NullPointerException before the put, and no loader for this key exists in this class.
     */
    public static void saveMobileConsumptionResetDate(Context context, Calendar timeInMilis){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name),
                Context.MODE_PRIVATE).edit();

        editor.putLong(context.getResources().getString(R.string.shared_pref_mobile_data_consumption_res_date_key), timeInMilis.getTimeInMillis());
        editor.apply();
    }

    /**
     * Wi-Fi counterpart of saveMobileConsumptionTimeSeconds, stored under its own key so the two
     * counters never share a value.
     */
    public static void saveWifiConsumptionTimeSeconds(Context context, int timeSeconds) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name),
                Context.MODE_PRIVATE).edit();

        editor.putInt(context.getResources().getString(R.string.shared_pref_wifi_data_consumption_key), timeSeconds);
        editor.apply();
    }

    /**
     * Returns -1 when the key is absent. Unlike the mobile loader, it has no ClassCastException
     * handling, so a non-int value under this key throws to the caller.
     */
    public static int loadWifiConsumptionTimeSeconds(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        return sharedPreferences.getInt(context.getResources().getString(R.string.shared_pref_wifi_data_consumption_key), -1);
    }

    /**
     * Uses the same millisecond storage as the mobile reset date, under the Wi-Fi key, so only the
     * instant survives.
     */
    public static void saveWifiConsumptionResetDate(Context context, Calendar timeInMilis){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name),
                Context.MODE_PRIVATE).edit();

        editor.putLong(context.getResources().getString(R.string.shared_pref_wifi_data_consumption_res_date_key), timeInMilis.getTimeInMillis());
        editor.apply();
    }

    /**
     * Stores the channel id string; a null id removes the key, after which
     * loadLastChannelWatchedId returns null.
     */
    public static void saveLastChannelWatchedId(Context context, String channelId){
        SharedPreferences.Editor editor = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit();

        editor.putString(context.getResources().getString(R.string.shared_pref_last_channel_watched_id), channelId);
        editor.apply();
    }

    /**
     * Returns null when no channel has ever been saved, so callers must handle that case before
     * using the id.
     */
    public static String loadLastChannelWatchedId(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        return sharedPreferences.getString(context.getResources()
                .getString(R.string.shared_pref_last_channel_watched_id), null);
    }

    /**
     * Overwrites the stored terms version with versionNumber, with no comparison against the
     * previous value.
     */
    public static void storeTermsAndConditionsVersion(Context context, int versionNumber){
        SharedPreferences.Editor editor = context
                .getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit();
        editor.putInt(context.getResources()
                .getString(R.string.shared_pref_TandC_version_storage), versionNumber);
        editor.apply();
    }

    public static int retrieveTermsAndConditionsVersion(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        // -1 when no version has been stored
        return sharedPreferences.getInt(context.getResources()
                .getString(R.string.shared_pref_TandC_version_storage), -1);
    }

    /**
     * Each of the three timeout levels keeps a delay and a message under separate keys. Delays
     * default to 0 and messages to an empty string, so an unset level reads as a zero delay with
     * no text.
     */
    public static int loadFirstTimeoutDelay(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        return sharedPreferences
                .getInt(context.getResources().getString(R.string.shared_pref_first_timeout_delay_key), 0);
    }

    /**
     * Stores delayNumber unchanged; this class fixes no unit or range for it.
     */
    public static void storeFirstTimeoutDelay(Context context, int delayNumber){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit();

        editor.putInt(context.getResources().getString(R.string.shared_pref_first_timeout_delay_key), delayNumber);

        editor.apply();
    }

    /**
     * Returns an empty string, not null, when nothing is stored.
     */
    public static String loadFirstTimeoutMessage(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        return sharedPreferences
                .getString(context.getResources().getString(R.string.shared_pref_first_timeout_message_key), "");
    }

    public static void storeFirstTimeoutMessage(Context context, String timeoutMessage){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit();

        editor.putString(context.getResources().getString(R.string.shared_pref_first_timeout_message_key), timeoutMessage);

        editor.apply();
    }

    /**
     * Second-level delay reads 0 when absent, matching the first level.
     */
    public static int loadSecondTimeoutDelay(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        return sharedPreferences
                .getInt(context.getResources().getString(R.string.shared_pref_second_timeout_delay_key), 0);
    }

    public static void storeSecondTimeoutDelay(Context context, int delayNumber){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit();

        editor.putInt(context.getResources().getString(R.string.shared_pref_second_timeout_delay_key), delayNumber);

        editor.apply();
    }

    /**
     * Second-level message falls back to an empty string when absent, matching the first level.
     */
    public static String loadSecondTimeoutMessage(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        return sharedPreferences
                .getString(context.getResources().getString(R.string.shared_pref_second_timeout_message_key), "");
    }

    public static void storeSecondTimeoutMessage(Context context, String timeoutMessage){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit();

        editor.putString(context.getResources().getString(R.string.shared_pref_second_timeout_message_key), timeoutMessage);

        editor.apply();
    }

    /**
     * Third-level delay reads 0 when absent, like the other two levels.
     */
    public static int loadThirdTimeoutDelay(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        return sharedPreferences
                .getInt(context.getResources().getString(R.string.shared_pref_third_timeout_delay_key), 0);
    }

    public static void storeThirdTimeoutDelay(Context context, int delayNumber){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit();

        editor.putInt(context.getResources().getString(R.string.shared_pref_third_timeout_delay_key), delayNumber);

        editor.apply();
    }

    public static String loadThirdTimeoutMessage(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        return sharedPreferences
                .getString(context.getResources().getString(R.string.shared_pref_third_timeout_message_key), "");
    }

    /**
     * A null message removes the key, so loadThirdTimeoutMessage then falls back to the empty
     * string.
     */
    public static void storeThirdTimeoutMessage(Context context, String timeoutMessage){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit();

        editor.putString(context.getResources().getString(R.string.shared_pref_third_timeout_message_key), timeoutMessage);

        editor.apply();
    }

    /**
     * Persists only the epoch milliseconds of pinLockedDate. A null Calendar throws
     * NullPointerException before anything is written.
     */
    public static void saveParentalControlsIncorrectPinAccountLockedDate(Context context, Calendar pinLockedDate){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit();

        editor.putLong(context.getResources().getString(R.string.shared_pref_parental_controls_pin_locked_date), pinLockedDate.getTimeInMillis());
        editor.apply();
    }

    /**
     * Rebuilds a Calendar from the stored millis and never returns null. With nothing stored, the
     * millis default to 0, so the result is the epoch, 1970-01-01 00:00 UTC, which is earlier than
     * any current clock reading.
     */
    public static Calendar loadParentalControlsIncorrectPinAccountLockedDate(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        long accountLockedDate = sharedPreferences
                .getLong(context.getResources().getString(R.string.shared_pref_parental_controls_pin_locked_date), 0);

        // Calendar.getInstance starts at the current time in the default zone. setTimeInMillis
        // then replaces that instant completely, so only the time zone and locale come from the
        // new instance.
        Calendar lockedDate = Calendar.getInstance();
        lockedDate.setTimeInMillis(accountLockedDate);
        return lockedDate;
    }

    /**
     * Returns false when absent, so the flag reads as not low quality until
     * storeIsLowQualityStream writes true.
     */
    public static boolean loadIsLowQualityStream(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean(context.getResources().getString(R.string.shared_pref_stream_quality_setting_key), false);
    }

    public static void storeIsLowQualityStream(Context context, boolean isLowQuality){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit();

        editor.putBoolean(context.getResources().getString(R.string.shared_pref_stream_quality_setting_key), isLowQuality);
        editor.apply();
    }

    public static boolean loadIsPushNotificationsEnabled(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);

        // defaults to true when nothing is stored
        boolean isPushNotificationOn = sharedPreferences.getBoolean(context.getResources().getString(R.string.push_notifications_enabled_key), true);
        // Logs the value read at debug level under the tag SharedPreferences; logging does not
        // change the returned value.
        Log.d("SharedPreferences", "in load" + isPushNotificationOn);
        return isPushNotificationOn;
    }

    /**
     * Because the loader defaults to true, explicitly storing false is the only way to make it
     * read false. apply makes the new value visible to loadIsPushNotificationsEnabled in the same
     * process at once.
     */
    public static void storeIsPushNotificationsEnabled(Context context, boolean isPushNotificationsOn){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources()
                .getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        Log.d("SharedPreferences", "" + isPushNotificationsOn);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(context.getResources().getString(R.string.push_notifications_enabled_key), isPushNotificationsOn);
        editor.apply();
    }

    /**
     * Returns 0 when nothing has been saved. Otherwise it returns the long exactly as
     * setLastDownloadTime stored it, with no unit conversion.
     */
    public static long getLastDownloadTime(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getResources().getString(R.string.shared_pref_name), Context.MODE_PRIVATE
        );

        return sharedPreferences.getLong(context.getResources().getString(R.string.last_download_time_key),0);
    }

    /**
     * Overwrites the previous value, so only the latest time is kept.
     */
    public static void setLastDownloadTime(Context context, long lastDownloadTime){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getResources().getString(R.string.shared_pref_name), Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putLong(context.getResources().getString(R.string.last_download_time_key), lastDownloadTime);
        editor.apply();
    }

    /**
     * Returns an empty string when no version is stored. The result is whatever string
     * setLatestAppVersion last saved, not a value read from the running app.
     */
    public static String getLatestAppVersion(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getResources().getString(R.string.shared_pref_name), Context.MODE_PRIVATE
        );

        return sharedPreferences.getString(context.getResources().getString(R.string.latest_version_key),"");
    }

    public static void setLatestAppVersion(Context context, String version){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getResources().getString(R.string.shared_pref_name), Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(context.getResources().getString(R.string.latest_version_key), version);
        editor.apply();
    }

    /**
     * Writes the confirmation flag; getDownloadOnMobileDataConfirm reads false until true has been
     * stored here.
     */
    public static void setDownloadOnMobileDataConfirm(Context context, boolean confirm){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getResources().getString(R.string.shared_pref_name), Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(context.getResources().getString(R.string.shared_pref_mobile_data_download_confirm), confirm);
        editor.apply();
    }

    /**
     * Returns false when absent, so the flag reads as unconfirmed until
     * setDownloadOnMobileDataConfirm(context, true) has run.
     */
    public static boolean getDownloadOnMobileDataConfirm(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getResources().getString(R.string.shared_pref_name), Context.MODE_PRIVATE
        );

        return sharedPreferences.getBoolean(context.getResources().getString(R.string.shared_pref_mobile_data_download_confirm), false);
    }
}
