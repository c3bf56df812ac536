/*
 * Decides whether parental PIN entry is needed before playback and opens the PIN screen.
 * eventRequiresParentalPin returns false when user data is missing and true when the rating is
 * restricted. It also returns true when a stored PIN is shorter than four characters.
 * presentCheckParentalPinIfNeededForCurrentEvent opens the PIN activity in full-screen mode when
 * no usable PIN is stored, and in PIN-required mode otherwise. The singleton keeps the first
 * context it is given; the static checks do not use it.
 */
package nz.co.solrovik.vod.playervod;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import nz.co.solrovik.skyconrad.activities.settings.EnterParentalPinActivity;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.vod.auth.UserManager;

public class ParentalControlManager {

    private static ParentalControlManager instance = null;
    private Context context;

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static ParentalControlManager getInstance(Context context) {
        if (instance == null) {
            instance = new ParentalControlManager();
            instance.context = context;
        }
        return instance;
    }

    /**
     * The rating argument is not read; the choice depends only on the stored PIN. A null PIN, or a
     * short one such as "12", gives fullScreen true and pinRequired false. A PIN of four or more
     * characters gives pinRequired true. User data is expected to be loaded here.
     */
    public static void presentCheckParentalPinIfNeededForCurrentEvent(final Activity presentingController, final String ratingValue, final EnterParentalPinActivity.ParentalPinResultRunnable parentalPinResultRunnable) {
        boolean parentalPinRequired = false;
        boolean fullScreen = false;

        // if parental pin not set reveal fullscreen
        // pin isn't set by user
        if (UserManager.getInstance(presentingController.getApplication()).getUserData().parentalPin == null || UserManager.getInstance(presentingController.getApplication()).getUserData().parentalPin.length() < 4) {
            fullScreen = true;
        } else {
            parentalPinRequired = true;
        }

        EnterParentalPinActivity.push(presentingController, parentalPinRequired, fullScreen, true, parentalPinResultRunnable);
    }

    public static boolean eventRequiresParentalPin(final Application context, final String ratingValue) {
        Log.d("Parent", "in eventRequiresParentalPin");
        // This check comes first because isRatingRestricted reads user data without a null check
        // of its own.
        if (UserManager.getInstance(context).getUserData() == null) {
            return false;
        }
        if (isRatingRestricted(context, ratingValue)) {
            return true;
        }
        // User data might not have been retrieved yet
        if(UserManager.getInstance(context).getUserData() == null){
            return false;
        } else if (UserManager.getInstance(context).getUserData().parentalPin != null && UserManager.getInstance(context).getUserData().parentalPin.length() < 4) {
            return true;
        }
        return false;
    }

    /**
     * With parental controls off, nothing is restricted. With them on, a null rating is
     * restricted. Otherwise the config manager turns the rating into a numeric id, which is
     * compared with the user's level: id 3 against level 4 plays, while id 5 against level 4 is
     * restricted.
     */
    private static boolean isRatingRestricted(final Application context, final String ratingValue) {
        boolean isRestricted = true;
        if (!UserManager.getInstance(context).getUserData().parentalControlsEnabled) {
            return false;
        } else {
            if (ratingValue == null) {
                return true;
            }
            int usersRatingThreshold = UserManager.getInstance(context).getUserData().parentalRatingLevel;
            int intRatingValueCurrentPlayable = SkyConfigManager.getInstance().intRatingIdForRatingValueString(context, ratingValue);
            if (intRatingValueCurrentPlayable <= usersRatingThreshold) {
                Log.d("Parent", "ratingValue <= usersRatingThreshold");
                isRestricted = false;
            } else {
                isRestricted = true;
            }
        }
        return isRestricted;
    }
}
