/*
 * Reads and writes a few settings in the SharedPreferences file "skyepgprefidentifier", opened in
 * mode 0 (MODE_PRIVATE) through the application passed to the package-private constructor.
 * SkyEPGApplication creates it during setup. Each method reopens the file, so nothing is cached
 * between calls.
 */
package nz.co.solrovik.skyconrad.skyepg.managers;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.solrovik.skyconrad.skyepg.utilities.Strings;

@Deprecated
public class SkyEPGPreferencesManager {

        private SkyEPGApplication app;

        SkyEPGPreferencesManager(SkyEPGApplication app) {
            this.app = app;
        }

        public void setTermsAndConditionsText(String value) {
            // Null or empty text is ignored, so a stored value cannot be cleared through this
            // method. apply writes in the background.
            if (value == null || value.length() == 0) {
                return;
            }

            SharedPreferences preferences = app.getSharedPreferences("skyepgprefidentifier", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("termsandconditionstext", value);
            editor.apply();
        }

        public String getTermsAndConditionsText() {
            SharedPreferences preferences = app.getSharedPreferences("skyepgprefidentifier", 0);
            return preferences.getString("termsandconditionstext", "");
        }

        public boolean getTermsAndConditionsAccepted() {
            SharedPreferences preferences = app.getSharedPreferences("skyepgprefidentifier", 0);
            // Only read here, never written; returns false when nothing is stored.
            return preferences.getBoolean("termsandconditionsaccepted", false);
        }


        public List<String> getAllFavorites() {
            SharedPreferences preferences = app.getSharedPreferences("skyepgprefidentifier", 0);
            String favoriteIDs = preferences.getString("favoritesidsstring", "");
            if(Strings.nullToEmpty(favoriteIDs).equals("")) {
                return new ArrayList<String>();
            }else {
                // Dashes are removed and the string is split on commas, so "a-1,b-2" gives ["a1",
                // "b2"]. Arrays.asList gives a fixed-size list, whereas an empty or missing value
                // yields a new ArrayList.
                return Arrays.asList(favoriteIDs.replaceAll("-", "").split(","));
            }
        }

}
