/*
 * Static helpers that the app's screens call for display geometry, parental-PIN decisions, share
 * sheets, drawable tinting, date and synopsis formatting, programme-guide gap filling, and small
 * parsing and device lookups. The PIN decision combines three private checks: a watershed time
 * window read from the synchronised clock, the channel-specific rating compared with a configured
 * boundary, and the user's parental settings from UserManager. Guide lists are loaded from the DAO
 * by getEventsFromRealmModel and then padded in place with placeholder events, both between events
 * and at the start and end of the day. The three date formatters are lazily created static
 * instances that each call reuses after resetting its pattern.
 */
package nz.co.solrovik.skyconrad.utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.managers.MPXFeedManager;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.ErrorMessageModels.EmailError;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.model.MPXChannelData;
import nz.co.solrovik.skyconrad.network.APIConstants;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.data.dao.EpgDao;

public class Utils {

    /**
     * Raw pixel height of the display metrics held by this context's resources, not converted to
     * dp.
     */
    public static int getScreenHeight(Context c) {
        DisplayMetrics displaymetrics = c.getResources().getDisplayMetrics();
        int height = displaymetrics.heightPixels;
        return height;
    }

    /**
     * Raw pixel width from the same display metrics as getScreenHeight.
     */
    public static int getScreenWidth(Context c) {
        DisplayMetrics displaymetrics = c.getResources().getDisplayMetrics();
        int width = displaymetrics.widthPixels;
        return width;
    }

    /**
     * Walks up the parent chain, adding each view's top offset until the parent is the root view.
     * For example, a view 10 px inside a layout that sits 40 px below the root returns 50. A null
     * view, or a view with no parent or root, yields 0.
     */
    public static int getRelativeTop(View myView){
        if(myView != null && myView.getParent() != null && myView.getRootView() != null) {
            // Parent check prevents a possible crash when getParent() returns null
            if (myView.getParent() == myView.getRootView())
                return myView.getTop();
            else
                return myView.getTop() + getRelativeTop((View) myView.getParent());
        }
        return 0;
    }

    /**
     * Times are compared as seconds since local midnight, so watershedStart and watershedStop must
     * be in seconds within a single day. Both bounds are exclusive: with a start of 75600 and a
     * stop of 86400, 21:30 (77400 s) is inside, but exactly 21:00 is not.
     */
    private static boolean isWithinWatershed(Application app) {
        int watershedStart = SkyConfigManager.watershedStart;
        int watershedStop = SkyConfigManager.watershedStop;

        // Get the current time
        Calendar today12Am = SkyMasterManager.getInstance(app).getSynchronisedDateTime();
        // set() leaves the millisecond field untouched. Dividing by 1000 below drops it, so the
        // midnight value lands on the whole second.
        today12Am.set(
                today12Am.get(Calendar.YEAR),
                today12Am.get(Calendar.MONTH),
                today12Am.get(Calendar.DAY_OF_MONTH),
                0,
                0,
                0);
        // A second call is used for the current time because today12Am has just been moved back to
        // midnight.
        Calendar now = SkyMasterManager.getInstance(app).getSynchronisedDateTime();
        long today12AmEpoch = today12Am.getTimeInMillis() / 1000L;
        long nowEpoch = now.getTimeInMillis() / 1000L;

        // See if we're within the watershed
        long secondsSinceMidnight = nowEpoch - today12AmEpoch;
        return (secondsSinceMidnight > watershedStart) && (secondsSinceMidnight < watershedStop);
    }

    /**
     * Converts the event's rating text, resolved per channel, into the configured integer rating
     * ID. It is true only when that ID is strictly greater than watershedRestrictionDefault. A
     * non-numeric default makes Integer.parseInt throw NumberFormatException.
     */
    private static boolean isAboveWatershedRating(Application app, Event event) {

        final SkyConfigManager configManager = SkyConfigManager.getInstance();
        int ratingValue = configManager.intRatingIdForRatingValueString(app,
                event.channel, event.rating);

        int boundaryRating = Integer.parseInt(SkyConfigManager.watershedRestrictionDefault);

        // See if the rating is above the boundary
        return ratingValue > boundaryRating;
    }

    /**
     * Returns true only when parental controls are on and the event's rating ID is strictly above
     * the user's level. An event rated exactly at the threshold is allowed.
     */
    private static boolean isBlockedByParentalRating(Application app, Event event) {
        // Check this is enabled
        if (!UserManager.getInstance(app).getUserData().parentalControlsEnabled) {
            return false;
        }

        // Get the ratings limit for the user
        int usersRatingThreshold = UserManager.getInstance(app).getUserData().parentalRatingLevel;

        // Calculate the rating for this event
        final SkyConfigManager configManager = SkyConfigManager.getInstance();
        int ratingValue = configManager.intRatingIdForRatingValueString(app,
                event.channel, event.rating);

        // See if the rating is above the Parent's
        if (ratingValue <= usersRatingThreshold) {
            Log.d("Parent", "ratingValue <= usersRatingThreshold");

            return false;
        }

        return true;
    }

    /**
     * Checks run in order and the first match decides: the watershed rule, then placeholder
     * events, then the user's rating rule, and finally the PIN length. The watershed check is
     * evaluated before any user data is read.
     */
    public static boolean eventRequiresParentalPin(Application app, Event event) {
        // Pin required within the watershed if the event is above the boundary rating
        if (isWithinWatershed(app) && isAboveWatershedRating(app, event)) {
            return true;
        }

        // Pin required if event is invalid
        if (event.genre.equals("MISSING_EVENT")) {
            return true;
        }

        // Pin required if the parent's ratings rule prevents it
        if (isBlockedByParentalRating(app, event)) {
            return true;
        }

        // Pin required if the customer's parental pin is shorter than 4 characters
        if (UserManager.getInstance(app).getUserData() == null ||
                UserManager.getInstance(app).getUserData().parentalPin == null ||
                UserManager.getInstance(app).getUserData().parentalPin.length() >= 4) {
            return false;
        }

        return true;
    }

    /**
     * Returns an empty string, never null, when the package cannot be found or has no versionName.
     */
    public static String getAppVersion(Context context){
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            if (version == null){
                version = "";
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return version;
    }

    /**
     * Converts a dp amount to pixels with the current density. For example, 16 dp on a 2.0-density
     * screen gives 32.0f.
     */
    public static float getCertainDPI(Context context, int dpi){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, context.getResources().getDisplayMetrics());
    }

    /**
     * The version in the agent string is a fixed literal, not the value from getAppVersion. The
     * device part comes from getDeviceId.
     */
    public static String userAgentString(Context context){
        return String.format("skygo-android (ver=%s dev=%s)", "2.10.1_371", getDeviceId(context));
    }


    /**
     * The url argument is only written to the debug log; the share content is built the same way
     * as in the two-argument share overload.
     */
    public static void share(Context context, Event event, String url){
        Log.d("ShareIssue", url);
        Intent emailIntent = new Intent();

        emailIntent.setAction(Intent.ACTION_SEND);

        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        // Event start and end are epoch seconds, widened to long before multiplying so the
        // millisecond value does not overflow int.
        startDate.setTimeInMillis((long)event.start * 1000);
        endDate.setTimeInMillis((long)event.end * 1000);

        Channel channel = SkyMasterManager.getInstance(context.getApplicationContext()).getChannelForId(event.channel);

        // "h.mma" renders times such as 9.30PM, using the device's default locale and time zone.
        SimpleDateFormat startTimeFormat = new SimpleDateFormat("h.mma");

        String startString = startTimeFormat.format(startDate.getTime());

        String shareText = event.title + " at " + startString + ". Watch it on " + channel.name + " on SKY GO";

        emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, event.title + " on SKY GO");

        // The chooser's main target is this rfc822 email intent. The extra per-app intents are
        // added as initial intents below.
        emailIntent.setType("message/rfc822");

        PackageManager pm = context.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");


        Intent openInChooser = Intent.createChooser(emailIntent, "Choose an action");

        // Apps are discovered through a plain-text ACTION_SEND query, then filtered by
        // package-name substrings. Apps that match none of the substrings are not added as extras.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // Email apps get an HTML body with store links, converted to styled text by
            // Html.fromHtml, and the intent is pinned to that package.
            if(packageName.contains("android.email") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, event.title + " on SKY GO");
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText + "<br /><br />Get SKY GO on <a href=\'" + APIConstants.getIOSStoreString() +"\'>iOS</a> and <a href=\'" + APIConstants.getAndroidStoreString() + "\'>Android</a>"));
                intent.setPackage(packageName);
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }

            else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if(packageName.contains("twitter"))
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                else if(packageName.contains("facebook"))
                    intent.putExtra(Intent.EXTRA_TEXT, APIConstants.getFacebookShareString());
                else if(packageName.contains("mms"))
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);

                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        // The list is converted to an array because EXTRA_INITIAL_INTENTS expects a Parcelable
        // array.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));

        context.startActivity(openInChooser);

    }

    /**
     * The colour filter is applied to the passed drawable itself, and the same object is returned.
     * Callers sharing a resource drawable should pass a mutate()d copy. The context argument is
     * not read.
     */
    public static Drawable colorDrawablewithTintColor(Context context, Drawable drawable){
        drawable.setColorFilter(TintedImageView.getCurrentTintColor(), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    public static Drawable colorDrawablewithColor(Drawable drawable, int color){
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
    /**
     * Never returns null: when the resource cannot be loaded, the failure is logged and a
     * transparent ColorDrawable is returned, so the layout still gets something to draw.
     */
    public static Drawable getDrawableSafely(Context context, @DrawableRes int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null) {
            RuntimeException exception = new RuntimeException("Drawable could not be found: " + resId);
            LogUtils.logException(exception);
            drawable = new ColorDrawable(Color.TRANSPARENT);
        }
        return drawable;
    }
    public static Drawable colorBackArrow(Context context){

        Drawable backArrow = context.getResources().getDrawable(R.drawable.back_arrow_white);
        backArrow = TintedImageView.tintDrawableWithCurrentTintColor(context, backArrow);
        return backArrow;
    }

    /**
     * ColorStateList uses the first matching state set, so the pressed entry must come before the
     * empty default set, which matches every state. For example, pressed text shows light grey and
     * otherwise uses textColor.
     */
    public static ColorStateList getPressableText(int textColor){
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed}, // pressed
                new int[] {}                              // default
        };

        int[] colors = new int[] {
                Color.LTGRAY,
                textColor,

        };
        ColorStateList csl = new ColorStateList(states, colors);
        return csl;
    }

    /**
     * Lazily created formatters that are reused across calls. Each call reapplies its pattern,
     * because homeScreenEventDateFormat switches between patterns.
     */
    private static SimpleDateFormat consumptionResetDateFormat;
    private static SimpleDateFormat nowPlayingProgressBarDateFormat;
    private static SimpleDateFormat homeScreenEventDateFormat;

    /**
     * Formats as day/month/year with two-digit day and month, for example 05/03/2024.
     */
    public static String consumptionResetDateStringFromDate(Calendar calendar){
        if (consumptionResetDateFormat == null){
            consumptionResetDateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
        }
        consumptionResetDateFormat.applyPattern("dd/MM/yyyy");

        return consumptionResetDateFormat.format(calendar.getTime());
    }

    /**
     * Same h.mma style as the share text, for example 9.30PM.
     */
    public static String nowPlayingProgressBarDateStringFromDate(Calendar calendar){
        if (nowPlayingProgressBarDateFormat == null){
            nowPlayingProgressBarDateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
        }
        nowPlayingProgressBarDateFormat.applyPattern("h.mma");
        return nowPlayingProgressBarDateFormat.format(calendar.getTime());
    }

    /**
     * mutate() gives this caller its own drawable state, so a later colour filter does not tint
     * every other user of the same resource. The same applies to the three methods below.
     */
    public static Drawable getAlertTintDrawable(Context context){
        return context.getResources().getDrawable(R.drawable.time).mutate();
    }

    public static Drawable getInfoTintDrawable(Context context){
        return context.getResources().getDrawable(R.drawable.info).mutate();
    }

    public static Drawable getRecordTintDrawable(Context context){
        return context.getResources().getDrawable(R.drawable.record).mutate();
    }

    public static Drawable getShareTintDrawable(Context context){
        return context.getResources().getDrawable(R.drawable.share).mutate();
    }

    /**
     * Same chooser construction as the three-argument share, without logging a URL.
     */
    public static void share(Context context, Event event){
        Intent emailIntent = new Intent();

        emailIntent.setAction(Intent.ACTION_SEND);

        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        startDate.setTimeInMillis((long)event.start * 1000);
        endDate.setTimeInMillis((long)event.end * 1000);

        Channel channel = SkyMasterManager.getInstance(context.getApplicationContext()).getChannelForId(event.channel);

        SimpleDateFormat startTimeFormat = new SimpleDateFormat("h.mma");

        String startString = startTimeFormat.format(startDate.getTime());

        String shareText = event.title + " at " + startString + ". Watch it on " + channel.name + " on SKY GO";

        emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, event.title + " on SKY GO");

        emailIntent.setType("message/rfc822");

        PackageManager pm = context.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");


        Intent openInChooser = Intent.createChooser(emailIntent, "Choose an action");

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if(packageName.contains("android.email") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, event.title + " on SKY GO");
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText + "<br /><br />Get SKY GO on <a href=\'" + APIConstants.getIOSStoreString() +"\'>iOS</a> and <a href=\'" + APIConstants.getAndroidStoreString() + "\'>Android</a>"));
                intent.setPackage(packageName);
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }

            else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if(packageName.contains("twitter"))
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                else if(packageName.contains("facebook"))
                    intent.putExtra(Intent.EXTRA_TEXT, APIConstants.getFacebookShareString());
                else if(packageName.contains("mms"))
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);

                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));

        context.startActivity(openInChooser);

    }

    /**
     * In an English locale, h.mma is at least six characters long (for example 9.05PM), so most
     * times take the first branch. On-the-hour times such as 9.00PM are shortened to 9PM. The
     * hh:mm fallback is used only when the formatted text is five characters or fewer, which
     * depends on how short the locale's AM/PM marker is.
     */
    public static String homeScreenEventDateStringFromDate(Calendar calendar){
        if (homeScreenEventDateFormat == null){
            homeScreenEventDateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
        }
        homeScreenEventDateFormat.applyPattern("h.mma");
        String baseFormattedDate = homeScreenEventDateFormat.format(calendar.getTime());
        if (baseFormattedDate.length() > 5) {
            if (baseFormattedDate.contains(".00")){
                homeScreenEventDateFormat.applyPattern("haa");
                return homeScreenEventDateFormat.format(calendar.getTime());
            }
            return baseFormattedDate;
        } else {
            homeScreenEventDateFormat.applyPattern("hh:mm");
            return homeScreenEventDateFormat.format(calendar.getTime());
        }
    }

    /**
     * Builds a line with the start and end times, a duration, and the genre, then a blank line and
     * the synopsis. For example, an event from 20:00 to 21:30 with genre Drama gives "8.00PM to
     * 9.30PM  |  90 mins  |  Drama" followed by the synopsis. Placeholder events omit the genre,
     * and a null event yields an empty string.
     */
    public static String synopsisTextForEvent(Context context, Event event) {

        if (event == null) {
            return "";
        }

        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis((long)event.start * 1000);
        String startDateDisplay = Utils.nowPlayingProgressBarDateStringFromDate(startCal);

        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis((long)event.end * 1000);
        String endDateDisplay = Utils.nowPlayingProgressBarDateStringFromDate(endCal);

        // Duration in whole minutes. Integer division drops leftover seconds, so 5,999 s becomes
        // 99 mins.
        long totalLength = ((event.end - event.start) / 60);

        String eventTimeString = totalLength + " mins";

        String eventInfoText = "";

        if (event.genre != null && !event.genre.equals(context.getResources().getString(R.string.missing_event))){

            eventInfoText = String.format("%s to %s  |  %s  |  %s\n", startDateDisplay, endDateDisplay, eventTimeString, event.genre);
        } else {
            eventInfoText = String.format("%s to %s  |  %s\n", startDateDisplay, endDateDisplay, eventTimeString);
        }

        eventInfoText += "\n";
        if (event.synopsis != null && event.synopsis.length() > 0){
            eventInfoText += event.synopsis;
        }
        return eventInfoText;

    }

    /**
     * Inserts a placeholder into every gap where one event ends before the next starts. Events
     * that touch or overlap get nothing. The list must already be sorted by start time; it is
     * changed in place and the same list is returned.
     */
    public static ArrayList<Event> addFakeEventsToFillGapsInArray(Context context, ArrayList<Event> arrayToFill, String channelID){
        //Insert fake event if neccesary

        ArrayList<Integer> indexArray = new ArrayList<Integer>();
        ArrayList<Integer> endArray = new ArrayList<Integer>();
        ArrayList<Integer> startArray = new ArrayList<Integer>();

        int numberOfObjects = arrayToFill.size();

        if (numberOfObjects == 0) {
            return arrayToFill;
        } else {
            int counter = 0;
            int insertIndex = 0;
            // First pass only records where the gaps are. Inserting while iterating would break
            // the for-each loop with a ConcurrentModificationException.
            for (Event currentEvent : arrayToFill){
                Event nextEvent = null;
                if (counter < numberOfObjects - 1){
                    nextEvent = arrayToFill.get(counter + 1);
                }

                long endTime = currentEvent.end;

                if (nextEvent == null){
                    break;
                } else {
                    long nextStartTime = nextEvent.start;
                    if (endTime < nextStartTime){
                        // Insert after the current event, allowing for the fake events inserted before it
                        insertIndex++;
                        indexArray.add(insertIndex);
                        endArray.add(currentEvent.end);
                        startArray.add(nextEvent.start);
                    }
                }
                insertIndex++;
                counter++;
            }

            counter = 0;
            // Insertions must happen in ascending index order, because each recorded index already
            // assumes the earlier placeholders are present.
            for (Integer currentIndex : indexArray){
                // The gap runs from the current event's end to the next event's start, passed as
                // the placeholder's start and end.
                insertFakeEvent(context, currentIndex, arrayToFill, endArray.get(counter), startArray.get(counter), channelID);
                counter++;
            }

            return arrayToFill;
        }
    }

    /**
     * The placeholder ID is the channel ID followed by the end time, for example channel "7"
     * ending at 1000 gives "71000". The rating is R20 unless the channel's MPX data provides a
     * default rating. The genre is the missing_event string, which is what isFakeEvent and the
     * guide-filling code use to recognise placeholders.
     */
    public static Event fakeEvent(Context context, int start, int end, String channelID){
        String ratingForFakeEvent = "R20";

        MPXChannelData channelData = MPXFeedManager.getInstance(context).mMPXChannelDataDictionary.get(channelID);
        if (channelData != null && channelData.getDefaultRating() != null){
            ratingForFakeEvent = channelData.getDefaultRating();
        }

        return new Event(channelID + end, channelID, "Sorry, no data available.", "On rare occasions, we\ufffdre unable to receive show and time details for the programmes on SKY GO. You can still watch the channel though and we\ufffdll be working behind the scenes to restore the information as soon as we can.", context.getResources().getString(R.string.missing_event), ratingForFakeEvent, start, end, "");
    }

    /**
     * The resource string is on the left of equals, so an event with a null genre returns false
     * rather than throwing.
     */
    public static boolean isFakeEvent(Context context, Event event){
        return context.getResources().getString(R.string.missing_event).equals(event.genre);
    }

    /**
     * Adds the placeholder at the given position in the passed list and returns that same list.
     */
    private static ArrayList<Event> insertFakeEvent(Context context, int index, ArrayList<Event> arrayToFillWithInsertedEvent, int start, int end, String channelID){
        Event fake = fakeEvent(context, start, end, channelID);
        arrayToFillWithInsertedEvent.add(index, fake);
        return arrayToFillWithInsertedEvent;
    }

    /**
     * Gives English ordinal suffixes. 11, 12 and 13 are special-cased to "th"; otherwise the last
     * digit decides, so 1, 21 and 31 get "st", 22 gets "nd", and 23 gets "rd". Values outside 1–31
     * throw IllegalArgumentException.
     */
    public static String getDayOfMonthSuffix(final int n) {
        if (n < 1 || n > 31) {
            throw new IllegalArgumentException("illegal day of month: " + n);
        }
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:  return "st";
            case 2:  return "nd";
            case 3:  return "rd";
            default: return "th";
        }
    }

    /**
     * Uses the synchronised clock, truncated to whole epoch seconds as an int, as the "now"
     * boundary.
     */
    public static ArrayList<Event> addFakeEventsToStartAndEndOfArrayIfNeeded(Context context, ArrayList<Event> eventArray, int dayEnd, String channelID){
        int currentTime = (int)(SkyMasterManager.getInstance(context).getSynchronisedDateTime().getTimeInMillis() / 1000);
        ArrayList<Event> eventsNewArray;
        eventsNewArray = fillStartAndEndGaps(context, eventArray, dayEnd, currentTime, channelID);

        return eventsNewArray;
    }

    /**
     * An empty list becomes a single placeholder spanning from now to dayEnd. Otherwise, a
     * placeholder is prepended if the first event starts after now. A placeholder is appended if
     * the last event ends before dayEnd, unless that last event is already a placeholder. The
     * passed list is modified in place and returned.
     */
    private static ArrayList<Event> fillStartAndEndGaps(Context context, ArrayList<Event> eventsArray, int dayEnd, int now, String channelID){

        int numberOfObjects = eventsArray.size();

        if (numberOfObjects == 0){
            eventsArray.add(fakeEvent(context, now, dayEnd, channelID));
            return eventsArray;
        } else {
            Event firstEvent = eventsArray.get(0);
            if (firstEvent.start > now){
                eventsArray.add(
                        0,
                        fakeEvent(
                                context,
                                now,
                                firstEvent.start,
                                channelID));
            }
            // The last event is read after any prepend, but a prepend never changes which element
            // is last in a non-empty list.
            Event lastEvent = eventsArray.get(eventsArray.size()-1);
            if (lastEvent.genre.equals(context.getString(R.string.missing_event))) {
                return eventsArray;
            }

            if (lastEvent.end < dayEnd) {
                eventsArray.add(
                        fakeEvent(
                                context,
                                lastEvent.end,
                                dayEnd,
                                channelID));
            }
            return eventsArray;
        }

    }


    /**
     * Converts the DAO's events for one channel and time range into the app's own Event model.
     * Genres are collapsed into a single string through Event.createGenreString. The DAO's order
     * is kept, so the gap-filling methods only work correctly if it returns events sorted by start
     * time.
     */
    public static Event[] getEventsFromRealmModel(String channelId, int dayStart, int dayEnd){
        EpgDao eventDao = new EpgDao();
        ArrayList<nz.co.solrovik.vod.data.model.Event> events = (ArrayList<nz.co.solrovik.vod.data.model.Event>) eventDao.getEventsBetweenDates(dayStart, dayEnd, channelId);
        ArrayList<Event> eventsList = new ArrayList<>();

        //Create the new list using our local model class.
        for (nz.co.solrovik.vod.data.model.Event nextEvent : events){
            Event newEvent = new Event(nextEvent.getId(),
                    nextEvent.getChannelNumber(),
                    nextEvent.getTitle(),
                    nextEvent.getSynopsis(),
                    Event.createGenreString ( nextEvent.getRealmGenres()),
                    nextEvent.getRating(),
                    nextEvent.getStart(),
                    nextEvent.getEnd(),
                    nextEvent.getSeriesId());
            eventsList.add(newEvent);
        }

        Event[] eventsArrayToReturn = new Event[eventsList.size()];
        eventsArrayToReturn = eventsList.toArray(eventsArrayToReturn);


        return eventsArrayToReturn;
    }

    /**
     * The pressed state shows the current tint colour and every other state shows light grey. The
     * empty state set is added last because StateListDrawable picks the first match and an empty
     * set matches every state.
     */
    public static StateListDrawable getListTintBackground(){
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, TintedImageView.getCurrentTintColorDrawable());
        stateDrawable.addState(new int[]{}, new ColorDrawable(Color.parseColor("#f2f2f2")));
        return stateDrawable;
    }

    /**
     * Checks run in order: null or empty, then any space, then the platform email pattern. The
     * method returns true only if none of them set an error type and the error is still noError.
     */
    public static boolean checkEmail(String email) {
        EmailError emailError = new EmailError();

        if (email == null || email.length() == 0){
            emailError.error = EmailError.ErrorType.emptyField;

        }  else if (email != null && email.contains(" ")){
            emailError.error = EmailError.ErrorType.spacingError;

        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailError.error = EmailError.ErrorType.formatError;

        }

        if (emailError.error == EmailError.ErrorType.noError){
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns Settings.Secure.ANDROID_ID, which is also embedded in userAgentString.
     */
    public static String getDeviceId(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * serializeNulls makes null fields appear as JSON null instead of being left out. A new Gson
     * is built on each call.
     */
    public static Gson getGson(){

        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson;
    }

    /**
     * Uses form encoding, so spaces become '+': for example, "a b&c" becomes "a+b%26c".
     * defaultValue is returned only if UTF-8 encoding is reported as unsupported.
     */
    public static String utf8Encode(String value, String defaultValue) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return defaultValue;
        }
      }

    /**
     * Reads a boolean resource that can vary by resource qualifiers; a null context gives false.
     */
    public static boolean isTablet(Context context) {
        return (context != null && context.getResources().getBoolean(R.bool.isTablet));
    }

    /**
     * Any exception, including one from null or non-numeric input, is logged and the default is
     * returned. For example, parseInt("12x", 5) returns 5.
     */
    public static int parseInt(String input, int defaultVal){
        try {
            defaultVal = Integer.parseInt(input);
        } catch (Exception e){
            LogUtils.logException(e);
        }
        return defaultVal;
    }

    /**
     * Unlike parseInt, failures here are not logged, and only NumberFormatException is caught.
     */
    public static long parseLong(String input, long defaultVal){
        try{
            return Long.parseLong(input);
        } catch (NumberFormatException exception){
            return defaultVal;
        }
    }

    /**
     * Returns the first non-loopback address of an up interface in the requested family, or "" if
     * none is found or any exception occurs. IPv4 is recognised by the absence of ':'. For IPv6,
     * the zone suffix after '%' is removed and the text is upper-cased, so "fe80::1%wlan0" becomes
     * "FE80::1".
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && intf.isUp()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // exceptions are ignored
        return "";
    }
}
