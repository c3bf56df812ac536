/*
 * Handles the user-facing side of remote recording and playback checks. recordEventRequest picks a
 * decoder box, asking through a dialog when the account has several, and posts the recording
 * through UserManager; showSeriesRecordDialog first asks whether to record the series or the
 * single event. informUserIfCannotPlayEvent and CTATextForEvent both use SkyConfigManager's
 * subscription lookup, so they only report a subscribed channel after configuration has been
 * loaded. The dialog and loading-view code casts the passed Context to SkyConradActivity, so
 * callers must pass that activity.
 */
package nz.co.solrovik.skyconrad.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.model.UserDataModel;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.auth.UserManager;

public class SCAManager {

    public Event latestPlayingEvent;

    public boolean reloadVideoDueToSettingsChange = false;

    private static SCAManager instance;

    /**
     * Lazily creates the one shared instance on the first call; every later call returns the same
     * object and its public fields.
     */
    public static SCAManager getInstance() {
        if (null == instance) {
            instance = new SCAManager();
        }
        return instance;
    }

    private SCAManager() {
    }

    /**
     * Sends a remote record request for the event, or for its whole series when isSeries is true.
     * When there is no user data or the account is not associated, it returns without a message.
     * parentView is the layout that hosts the loading view, which is shown and hidden through the
     * SkyConradActivity cast.
     */
    public void recordEventRequest(final Context context, final Event event, final boolean isSeries, final RelativeLayout parentView) {
        final UserDataModel userData = UserManager.getInstance(context).getUserData();

        if (null == userData || false == userData.associated) {
            return;
        }

        final ArrayList<UserDataModel.Occurrence> userDecoderBoxes = userData.userDecoderBoxes;

        // An account with no decoder boxes gets a plain message instead of a request.
        if (userDecoderBoxes.size() > 0) {
            if (userData.userDecoderBoxes.size() > 1) {
                // more than one so display options and select one before sending
                String[] decoderTitleStrings = new String[userDecoderBoxes.size()];

                // Each box is labelled by its nickname if that has non-blank text, else by its
                // occurrence type, else by a fixed fallback. The array keeps list order, so the
                // tapped index maps back to the same box's serial number below.
                for (int i = 0; i < decoderTitleStrings.length; i++) {
                    if (null != userDecoderBoxes.get(i).nickName && userDecoderBoxes.get(i).nickName.trim().length() > 0) {
                        decoderTitleStrings[i] = userDecoderBoxes.get(i).nickName;
                    } else if (null != userDecoderBoxes.get(i).occurrenceType && userDecoderBoxes.get(i).occurrenceType.trim().length() > 0) {
                        decoderTitleStrings[i] = userDecoderBoxes.get(i).occurrenceType;
                    } else {
                        decoderTitleStrings[i] = "Unknown Decoder";
                    }
                }

                final AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(R.string.decoder_title))
                        .setCancelable(true)
                        .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                        .setSingleChoiceItems(decoderTitleStrings, -1, (dialog, which) -> {
                            dialog.dismiss();

                            ((SkyConradActivity) context).showLoadingView(parentView, context.getResources().getString(R.string.remote_record_requesting));
                            // The loading view is hidden in the callback on both outcomes; on
                            // failure the message from the request is shown as it came back.
                            UserManager.getInstance(context).postRemoteRecord((success, message) -> {
                                ((SkyConradActivity) context).hideLoadingView(parentView);
                                if (success) {
                                    VODUtils.showMessageToUser(context, context.getResources().getString(R.string.record_success));
                                } else {
                                    VODUtils.showMessageToUser(context, message);
                                }
                            }, event, isSeries, userData.userDecoderBoxes.get(which).serialNumber);
                        })
                        .create();

                alertDialog.show();
                // The button only exists once the dialog is shown, so the tint has to be applied
                // after show().
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(TintedImageView.getCurrentTintColor());
            } else if (userData.userDecoderBoxes.size() == 1) {
                // exactly one decoder, record on it directly
                ((SkyConradActivity) context).showLoadingView(parentView, context.getResources().getString(R.string.remote_record_requesting));
                // With a single box no choice is offered and that box's serial number is used
                // directly.
                UserManager.getInstance(context).postRemoteRecord((success, message) -> {
                    ((SkyConradActivity) context).hideLoadingView(parentView);
                    if (success) {
                        VODUtils.showMessageToUser(context, context.getResources().getString(R.string.record_success));
                    } else {
                        VODUtils.showMessageToUser(context, message);
                    }
                }, event, isSeries, userData.userDecoderBoxes.get(0).serialNumber);
            } else {
                VODUtils.showMessageToUser(context, context.getResources().getString(R.string.record_no_recorder_decoder_message));
            }
        } else {
            VODUtils.showMessageToUser(context, "To remote record you will need a RecorderPlus Box");
        }
    }

    public void showSeriesRecordDialog(final Context context, final Event event, final RelativeLayout parentView) {
        String[] arrayStuff = context.getResources().getStringArray(R.array.remote_record_options);

        new AlertDialog.Builder(context)
                .setCancelable(true)
                .setSingleChoiceItems(arrayStuff, -1, (dialog, which) -> {
                    dialog.dismiss();
                    // Only index 0 of R.array.remote_record_options means series; any other index
                    // records the single event, so reordering that array changes the meaning.
                    if (which == 0) {
                        recordEventRequest(context, event, true, parentView);
                    } else {
                        recordEventRequest(context, event, false, parentView);
                    }
                })
                .create()
                .show();
    }

    /**
     * Returns true when the user's subscriptions cover the event's channel. Otherwise it logs a
     * tracking event with the auth profile id, plus the channel when present, shows the
     * not-subscribed dialog and returns false. A null channel always lands here, because the
     * subscription map never holds a null key.
     */
    public static boolean informUserIfCannotPlayEvent(Context context, Event event) {
        boolean isSubscribed = SkyConfigManager.isSubscribedToEventChannel(event.channel, context);

        if (false == isSubscribed) {
            if (event.channel != null) {
                SkyEPGApplication.getApplication().trackEvent("VOD Subscription message:" + SkySharedPrefData.getAuthProfileID(context) + "is not able to play live event " + event.channel, "Error", "Error Tracking");

            } else {
                SkyEPGApplication.getApplication().trackEvent("VOD Subscription message:" + SkySharedPrefData.getAuthProfileID(context) + "is not able to play live event ", "Error", "Error Tracking");
            }
            showCannotPlayEventDialog(context);
            return false;
        }

        return true;
    }

    public static void showCannotPlayEventDialog(Context context) {
        // Builds a centred text view whose text is turned into a web link; LinkMovementMethod is
        // what lets a tap open it.
        TextView textView = new TextView(context);
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        SpannableString link = new SpannableString("www.tvprovider.example");
        Linkify.addLinks(link, Linkify.WEB_URLS);
        textView.setText(link);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinkTextColor(ContextCompat.getColor(context, R.color.link));

        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(context.getResources().getString(R.string.not_subscribed_message))
                .setNegativeButton(R.string.ok, null)
                .setView(textView)
                .create();

        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(TintedImageView.getCurrentTintColor());
    }

    /**
     * Picks the call-to-action text. The caller's isNowPlaying flag wins; an event that is on now
     * gets the play wording only if its channel is subscribed; any other event shows its formatted
     * start date.
     */
    public static String CTATextForEvent(Context context, Event event, boolean isNowPlaying) {
        if (isNowPlaying) {
            return context.getString(R.string.yourewatching);
        }
        if (SkyHelper.isEventNowPlaying(event)) {
            if (SkyConfigManager.isSubscribedToEventChannel(event.channel, context)) {
                return context.getString(R.string.onnowplay);
            } else {
                return context.getString(R.string.onnow);
            }
        }
        Calendar start = Calendar.getInstance();
        // event.start is in seconds, so it is scaled to milliseconds, e.g. 3600 becomes 3,600,000.
        start.setTimeInMillis(event.start * 1000L);
        return Utils.homeScreenEventDateStringFromDate(start);
    }
}
