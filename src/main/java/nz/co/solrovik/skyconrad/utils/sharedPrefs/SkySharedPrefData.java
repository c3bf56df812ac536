/*
 * Persists account and device state across sessions. Tokens, the profile ID and the download
 * settings version live in one private SharedPreferences file named by a string resource. The
 * email and password go into that same file only after EncodeDecodeAES encryption. Event alerts,
 * user data, ratings and remote records are serialized to separate files through FileUtils. Every
 * method is static and reopens its store on each call, so there is no shared in-memory state and
 * no call order beyond writing before reading.
 */
package nz.co.solrovik.skyconrad.utils.sharedPrefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.model.ChannelRating;
import nz.co.solrovik.skyconrad.model.UserDataModel;
import nz.co.solrovik.skyconrad.utils.EncodeDecodeAES;
import nz.co.solrovik.skyconrad.utils.FileUtils;

/**
 * ApplySharedPref is suppressed because the setters call commit, which lint flags;
 * CatchMayIgnoreException covers the catch blocks below that only print the stack trace.
 */
@SuppressWarnings("CatchMayIgnoreException")
@SuppressLint("ApplySharedPref")
public class SkySharedPrefData {

    private final static String logTag = SkySharedPrefData.class.getSimpleName();

    public static void setAuthSessionToken(@NonNull Context context, @NonNull String authSessionToken) {
        // An empty token is ignored rather than stored, so any token already saved stays in place;
        // clearing it is done through removeAuthSessionToken.
        if (authSessionToken.isEmpty()) {
            return;
        }
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();
        editor.putString(context.getResources().getString(R.string.auth_session_token), authSessionToken);
        // commit writes synchronously on the calling thread, so a getAuthSessionToken right after
        // this call sees the new value.
        editor.commit();
    }

    public static String getAuthSessionToken(@NonNull Context context) {
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        // Returns null, not an empty string, when no token has been stored or after
        // removeAuthSessionToken.
        return savedPrefs.getString(context.getResources().getString(R.string.auth_session_token), null);
    }

    public static void removeAuthSessionToken(@NonNull Context context) {
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();
        editor.remove(context.getResources().getString(R.string.auth_session_token));
        editor.commit();
    }

    public static void setMpxToken(@NonNull Context context, @NonNull String mpxToken) {
        // Same empty-string guard as setAuthSessionToken: an empty value leaves any stored MPX
        // token untouched.
        if (mpxToken.isEmpty()) {
            return;
        }
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();
        editor.putString(context.getResources().getString(R.string.mpx_token), mpxToken);
        editor.commit();
    }

    public static String getMpxToken(@NonNull Context context) {
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        // Null when nothing is stored under this key.
        return savedPrefs.getString(context.getResources().getString(R.string.mpx_token), null);
    }

    public static void removeMpxToken(@NonNull Context context) {
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();
        editor.remove(context.getResources().getString(R.string.mpx_token));
        editor.commit();
    }

    public static void setAuthProfileID(@NonNull Context context, @NonNull String authProfileID) {
        // An empty ID is skipped, keeping whatever ID was saved before.
        if (authProfileID.isEmpty()) {
            return;
        }
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();
        editor.putString(context.getResources().getString(R.string.auth_profile_id), authProfileID);
        editor.commit();
    }

    public static String getAuthProfileID(@NonNull Context context) {
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        // Null when no profile ID has been saved.
        return savedPrefs.getString(context.getResources().getString(R.string.auth_profile_id), null);
    }

    public static void setEmail(@NonNull Context context, @NonNull String email) {
        if (email.isEmpty()) {
            return;
        }
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();

        // A new EncodeDecodeAES is built per call, and the encrypted result is wrapped in a String
        // before being stored under the email key.
        EncodeDecodeAES enc = new EncodeDecodeAES();
        try {
            String encryptedEmail = new String(enc.encrypt(email));
            editor.putString(context.getResources().getString(R.string.email_address), encryptedEmail);
        } catch (Exception e) {
            e.printStackTrace();
        }

        editor.commit();
    }

    public static String getEmail(@NonNull Context context) {
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        // A missing entry reads as an empty string and is still passed to decrypt; if decrypt
        // throws on it or on any stored value, the method falls through and returns an empty
        // string, so callers never receive null.
        String encryptedEmail = savedPrefs.getString(context.getResources().getString(R.string.email_address), "");

        EncodeDecodeAES enc = new EncodeDecodeAES();
        try {
            // Every space is stripped from the decrypted text wherever it occurs, for example "a b
            // " comes back as "ab"; getPassword, by contrast, trims only trailing spaces.
            return new String(enc.decrypt(encryptedEmail)).replaceAll(" ", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static void removeEmail(@NonNull Context context) {
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();
        editor.remove(context.getResources().getString(R.string.email_address));
        editor.commit();
    }

    public static void setPassword(@NonNull Context context, @NonNull String password) {
        if (password.isEmpty()){
            return;
        }
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();

        EncodeDecodeAES enc = new EncodeDecodeAES();
        try {
            // Encrypted the same way as the email; if encrypt throws, the commit below saves
            // nothing new and the old password stays.
            String encryptedPassword = new String(enc.encrypt(password));
            editor.putString(context.getResources().getString(R.string.user_password), encryptedPassword);

        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    public static String getPassword(@NonNull Context context) {
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        String encryptedPassword = savedPrefs.getString(context.getResources().getString(R.string.user_password), "");

        EncodeDecodeAES enc = new EncodeDecodeAES();
        try {
            // The regex " +$" removes only a run of trailing spaces, so " pa ss  " comes back as "
            // pa ss" with leading and inner spaces kept.
            return new String(enc.decrypt(encryptedPassword)).replaceAll(" +$", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static void removePassword(@NonNull Context context) {
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();
        editor.remove(context.getResources().getString(R.string.user_password));
        editor.commit();
    }

    public static void addAlertForEvent(Context context, String eventId, int alertTimeOffset) {
        // The alert store is a serialized map from event ID to a list of alert time offsets; when
        // readObjectFromFile returns null, an empty map is started instead.
        HashMap<String, ArrayList<Integer>> alertMap = (HashMap<String, ArrayList<Integer>>)FileUtils.readObjectFromFile(
                context,
                context.getResources().getString(R.string.alert_file));
        if (alertMap == null) {
            alertMap = new HashMap<>();
        }
        // A new event gets a list already holding the offset, so the contains check below finds it
        // and does not add it twice; an existing event gets the offset appended only if absent.
        // Adding offset 10 twice to event E leaves E mapped to [10].
        if (!alertMap.containsKey(eventId)) {
            ArrayList<Integer> alerts = new ArrayList<>();
            alerts.add(alertTimeOffset);
            alertMap.put(eventId, alerts);
        }
        if (!alertMap.get(eventId).contains(alertTimeOffset)) {
            alertMap.get(eventId).add(alertTimeOffset);
        }

        // The whole map is rewritten on every call, even when the offset was already present.
        FileUtils.saveObjectToFile(context, context.getResources().getString(R.string.alert_file), alertMap);
    }

    public static void removeAlertForEvent(Context context, String eventId, int alertTimeOffset) {
        HashMap<String, ArrayList<Integer>> alertMap = (HashMap<String, ArrayList<Integer>>)FileUtils.readObjectFromFile(
                context,
                context.getResources().getString(R.string.alert_file));
        // With no store or no entry for the event there is nothing to remove, and the file is not
        // rewritten.
        if (alertMap == null) {
            return;
        }
        if (!alertMap.containsKey(eventId)) {
            return;
        }
        ArrayList<Integer> alerts = alertMap.get(eventId);
        // The Integer cast selects remove(Object), deleting by value; remove(int) would treat the
        // offset as an index, so offset 2 on [5, 2] would throw because index 2 is out of range.
        alerts.remove((Integer)alertTimeOffset);
        // An event whose last alert is removed is dropped from the map entirely, so alertExists
        // and later adds treat it as new.
        if (alerts.size() == 0) {
            alertMap.remove(eventId);
        }

        FileUtils.saveObjectToFile(context, context.getResources().getString(R.string.alert_file), alertMap);
    }


    /**
     * Never returns null: a null read becomes a fresh empty map, which is not saved back to the
     * file.
     */
    private static HashMap<String, ArrayList<Integer>> loadAlertMap(Context context) {
        HashMap<String, ArrayList<Integer>> alertMap = (HashMap<String, ArrayList<Integer>>)FileUtils.readObjectFromFile(
                context,
                context.getResources().getString(R.string.alert_file));
        if (alertMap == null) {
            return new HashMap<>();
        }

        return alertMap;
    }

    public static boolean alertExists(Context context, String eventId, int alertTimeOffset) {
        HashMap<String, ArrayList<Integer>> alertMap = loadAlertMap(context);
        // get returns null for an unknown event ID, which is reported as no alert.
        ArrayList<Integer> eventAlerts = alertMap.get(eventId);
        if (eventAlerts != null) {
            return eventAlerts.contains(alertTimeOffset);
        }
        return false;
    }

    public static UserDataModel getUserData(Context context) {
        // The read result is cast and returned as is, so a null from readObjectFromFile reaches
        // the caller; unlike getRatings there is no empty fallback.
        return (UserDataModel)FileUtils.readObjectFromFile(context,
                context.getResources().getString(R.string.user_data_file));
    }

    public static void setUserData(Context context, UserDataModel userData) {
        // The log only records whether userData is null; the value, null or not, is handed to
        // saveObjectToFile unchanged.
        Log.v(logTag, "Storing user data: Is it null? A: " + (userData == null));
        FileUtils.saveObjectToFile(context,
                context.getResources().getString(R.string.user_data_file),
                userData);
    }

    public static void setRatings(Context context, List<ChannelRating> ratings) {
        // Ratings are stored as a ChannelRating array rather than the list, and getRatings casts
        // back to that array type, so both sides must change together.
        Log.v(logTag, "Storing ratings: Is it null? A: " + (ratings == null));
        FileUtils.saveObjectToFile(context,
                context.getResources().getString(R.string.ratings_data_file),
                ratings.toArray(new ChannelRating[0]));
    }

    public static List<ChannelRating> getRatings(Context context) {
        ChannelRating[] ratings = (ChannelRating[])FileUtils.readObjectFromFile(context,
                context.getResources().getString(R.string.ratings_data_file));
        if (ratings == null) {
            return new ArrayList<>();
        }
        // Arrays.asList gives a fixed-size list backed by the read array: set works, but add or
        // remove throws UnsupportedOperationException, whereas the null case returns a growable
        // ArrayList.
        return Arrays.asList(ratings);
    }

    private static ArrayList<String> loadRemoteRecords(Context context) {
        // The file holds a serialized list of series IDs; a null read becomes an empty list, which
        // is not saved.
        ArrayList<String> remoteRecords = (ArrayList<String>)FileUtils.readObjectFromFile(
                context,
                context.getResources().getString(R.string.remote_records_file));
        if (remoteRecords == null) {
            return new ArrayList<>();
        }

        return remoteRecords;
    }

    public static boolean isRecording(Context context, String seriesId) {
        ArrayList<String> remoteRecords = loadRemoteRecords(context);
        if (remoteRecords != null) {
            // Matches by equals on the whole series ID string.
            return remoteRecords.contains(seriesId);
        }

        return false;
    }

    public static int getDownloadSettingsVersion(@NonNull Context context) {
        SharedPreferences savedPrefs = context.getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs),
                Context.MODE_PRIVATE);
        // The key is a literal rather than a string resource like the other preferences; 0 is
        // returned when no version has been stored.
        return savedPrefs.getInt("download_settings_version", 0);
    }

    public static void setDownloadSettingsVersion(@NonNull Context context, final int version) {
        SharedPreferences savedPrefs = context
                .getSharedPreferences(context.getResources().getString(R.string.sky_epg_prefs), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedPrefs.edit();

        editor.putInt("download_settings_version", version);
        // apply writes to disk asynchronously, unlike the commit calls above, but the in-memory
        // preferences update at once, so getDownloadSettingsVersion in the same process sees the
        // new version immediately.
        editor.apply();
    }
}
