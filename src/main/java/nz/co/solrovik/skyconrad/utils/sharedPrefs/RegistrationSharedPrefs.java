/*
 * Reads and writes registration details (reseller choice, identity fields, date of birth, smart
 * card settings and flow flags) as key-value pairs in one private SharedPreferences file. The file
 * name and every key come from string resources, so changing a resource string moves the data to a
 * new key and values stored under the old key are no longer found. Each method is static, opens
 * the file from the given Context, does a single get or put, and keeps no state of its own. Writes
 * use apply, so a new value is visible to later reads in the same process at once while the disk
 * write happens in the background. clearRegistrationData empties the whole file.
 */
package nz.co.solrovik.skyconrad.utils.sharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

import nz.co.solrovik.skyconrad.R;

@SuppressWarnings("unused")
public class RegistrationSharedPrefs {

    /**
     * Returns -1 when no index has been stored, including after clearRegistrationData, so a stored
     * 0 can still be told apart from nothing stored.
     */
    public static int getResellerListIndex(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        return sharedPreferences.getInt(context.getResources()
                .getString(R.string.shared_pref_reseller_index), -1);
    }

    /**
     * Overwrites any earlier index with the value as given. No range check is made against any
     * list here, so a later getResellerListIndex can return an index the caller must still
     * validate.
     */
    public static void setResellerListIndex(Context context, int index){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(context.getResources().getString(R.string.shared_pref_reseller_index), index);
        editor.apply();
    }

    /**
     * Returns null, not an empty string, when nothing is stored, so callers must null-check the
     * result.
     */
    public static String getResellerValue(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        return sharedPreferences
                .getString(context.getResources().getString(R.string.shared_pref_reseller_value), null);
    }

    /**
     * Passing null to putString is treated by SharedPreferences as removing the key, so
     * getResellerValue then returns null again.
     */
    public static void setResellerValue(Context context, String resellerValue){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_pref_reseller_value), resellerValue);
        editor.apply();
    }

    /**
     * Only written by this class, since no method here reads the reseller name back; it stays in
     * the file until it is overwritten or clearRegistrationData runs.
     */
    public static void setResellerName(Context context, String resellerName){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_pref_reseller_name), resellerName);
        editor.apply();
    }

    /**
     * Like the reseller name, the linking type is only written by this class and is removed by
     * clearRegistrationData.
     */
    public static void setResellerLinkingType(Context context, String resellerLinkingType){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_pref_reseller_linking_type), resellerLinkingType);
        editor.apply();
    }

    /**
     * User name, password, first name and last name are only read in this class, each defaulting
     * to null. No method here writes these keys, so they return null unless the file already holds
     * them.
     */
    public static String getUserName(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        String userName =  sharedPreferences
                .getString(context.getResources().getString(R.string.shared_pref_userName), null);

        return userName;
    }

    /**
     * Returns the string stored under the password key as is, or null when the key is absent.
     */
    public static String getPassword(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        return sharedPreferences
                .getString(context.getResources().getString(R.string.shared_pref_password), null);
    }

    public static String getFirstName(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        return sharedPreferences
                .getString(context.getResources().getString(R.string.shared_pref_first_name), null);
    }

    public static String getLastName(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        return sharedPreferences
                .getString(context.getResources().getString(R.string.shared_pref_last_name), null);
    }

    /**
     * Returns -1 when no date is stored. The millisecond form and the string form from
     * getDateOfBirthInString live under separate keys and are set independently, so one can be
     * present while the other is absent.
     */
    public static long getDateOfBirthInMillis(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        return sharedPreferences
                .getLong(context.getResources().getString(R.string.shared_pref_dob_mili), -1);
    }

    /**
     * Stores the given millis unchanged, with no time-zone adjustment or truncation to a day, so
     * the caller decides which instant stands for the date.
     */
    public static void setDateOfBirthInMillis(Context context, long dateOfBirthMillis){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(context.getResources().getString(R.string.shared_pref_dob_mili), dateOfBirthMillis);
        editor.apply();
    }

    /**
     * Unlike the other string getters here, this defaults to an empty string rather than null, so
     * the result needs no null check but an empty result means nothing is stored.
     */
    public static String getDateOfBirthInString(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        return sharedPreferences
                .getString(context.getResources().getString(R.string.shared_pref_dob_string), "");
    }

    public static void setDateOfBirthInString(Context context, String dateOfBirth){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_pref_dob_string), dateOfBirth);
        editor.apply();
    }

    /**
     * Returns null when no smart card string is stored.
     */
    public static String getSmartCard(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        return sharedPreferences
                .getString(context.getResources().getString(R.string.shared_pref_smart_card), null);
    }

    /**
     * Stored as a string, so leading zeros and any formatting in the value are kept exactly as
     * passed.
     */
    public static void setSmartCard(Context context, String smartCard){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.shared_pref_smart_card), smartCard);
        editor.apply();
    }

    /**
     * The primitive from getBoolean is boxed on return, so this never returns null; an absent key
     * gives false.
     */
    public static Boolean getUseSmartCardNumber(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        return sharedPreferences
                .getBoolean(context.getResources().getString(R.string.shared_pref_use_smart_card), false);
    }

    /**
     * The Boolean argument is unboxed for putBoolean, so passing null throws NullPointerException
     * before apply and nothing is written.
     */
    public static void setUseSmartCardNumber(Context context, Boolean useSmartCard){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.shared_pref_use_smart_card), useSmartCard);
        editor.apply();
    }

    /**
     * Follows the same unboxing rule as setUseSmartCardNumber, so a null flag throws
     * NullPointerException. No getter in this class reads this key.
     */
    public static void setIsConnectDecoder(Context context, Boolean isConnectDecoder){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.shared_pref_is_connect_decoder),
                isConnectDecoder);
        editor.apply();
    }

    /**
     * Only written by this class. A null argument throws NullPointerException on unboxing, and the
     * stored flag is removed along with everything else by clearRegistrationData.
     */
    public static void setIsUsingSpecialPromotionsAlternateFlow(Context context,
                                                                Boolean isUsingPromotionsFlow){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.shared_pref_is_using_promo_flow),
                isUsingPromotionsFlow);
        editor.apply();
    }

    /**
     * Removes every key stored in the registration file, not just the keys this class names.
     */
    public static void clearRegistrationData(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getResources()
                        .getString(R.string.shared_pref_registration_data), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Editor.clear takes effect before any puts made in the same editor, whatever order they
        // are called in. apply makes the empty state visible at once and writes it to disk in the
        // background.
        editor.clear().apply();
    }
}
