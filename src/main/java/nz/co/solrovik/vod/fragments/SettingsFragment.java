/*
 * Builds a settings screen as a ListView whose rows are made in code by an anonymous BaseAdapter,
 * choosing between a signed-in row set and a guest row set depending on whether an auth session
 * token is stored. Each list position is mapped to an enum constant by ordinal, and both the
 * adapter's getView and the item click listener use that same mapping, so the enum order is the
 * on-screen order. Row views are recycled through a ViewHolder, reset to defaults on every bind
 * and then set up per item. Row taps open other settings activities, while the push toggle,
 * sign-out, sign-in and colour buttons act through their own listeners. colorChanged and onResume
 * redraw the list so tint and stored values show up.
 */
package nz.co.solrovik.vod.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.urbanairship.UAirship;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.settings.DownloadSettingsActivity;
import nz.co.solrovik.skyconrad.activities.settings.FAQActivity;
import nz.co.solrovik.skyconrad.activities.settings.FeedbackActivity;
import nz.co.solrovik.skyconrad.activities.settings.ManageDevicesActivity;
import nz.co.solrovik.skyconrad.activities.settings.ParentalControlsActivity;
import nz.co.solrovik.skyconrad.activities.settings.TermsAndConditionsActivity;
import nz.co.solrovik.skyconrad.activities.settings.VideoQualityActivity;
import nz.co.solrovik.skyconrad.network.APIConstants;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.ConnectionStateMonitorKt;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.ui.home.VODHomeActivity;

/*
 * Allows you to manage some application level settings.
 */
public class SettingsFragment extends Fragment implements TintedImageView.TintedImageViewCallback {

    /**
     * Assigned only in onCreateView, and only after an attached activity is found there; onResume
     * calls notifyDataSetChanged on it.
     */
    private BaseAdapter adapter;
    public static final String TAG = "SettingsFragment";
    /**
     * Loaded once in onCreateView and applied again to the title, subtitle and button on every row
     * bind.
     */
    private Typeface euclidFont, graphikFont, graphikBoldFont;

    /**
     * Tint-change callback: it finds the list through the root view and redraws every row, so
     * buttons pick up the new TintedImageView.getCurrentTintColor, then asks the host
     * VODHomeActivity to rebuild its navigation menu. It does nothing when the fragment has no
     * view.
     */
    @Override
    public void colorChanged() {
        View rootView = getView();
        if(rootView != null) {
            ListView listView = rootView.findViewById(R.id.settingsListView);
            BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
            adapter.notifyDataSetChanged();

            VODHomeActivity activity = (VODHomeActivity)getActivity();
            if(activity != null) {
                activity.RefreshNavigationMenu();
            }
        }
    }

    /**
     * Redraws rows whose subtitles are read from user data and shared prefs (parental controls,
     * device count, video quality), so changes made in the pushed settings activities appear on
     * return.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * The ordinal of each constant is its row position for a signed-in user, giving eleven rows;
     * reordering constants moves both the row and its click action. SEPARATOR, SIGN_OUT and
     * CHANGE_COLOR get special layouts in getView.
     */
    enum SettingsItem {
        PUSH_NOTIFICATION, PARENTAL_CONTROL, MANAGE_DEVICES, VIDEO_QUALITY, TERMS_AND_CONDITIONS, DOWNLOAD, FEEDBACK, SEPARATOR, FAQS, SIGN_OUT, CHANGE_COLOR
    }

    /**
     * Guest row set of four positions, 0 to 3, indexed the same way by ordinal.
     */
    enum GuestSettingsItem {
        PUSH_NOTIFICATION, FAQS, TERMS_AND_CONDITIONS, SIGN_IN
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Kept final because the adapter and every listener below capture it.
        final Activity activity = getActivity();
        if (activity != null){
            euclidFont = SkyHelper.getEuclidFont(activity);
            graphikFont = SkyHelper.getGraphikFont(activity);
            graphikBoldFont = SkyHelper.getGraphikBoldFont(activity);
            SkyEPGApplication.getApplication().trackScreenView("Settings Screen");
        }else{
            // With no activity the bare layout is returned: no fonts, no version text, no adapter
            // and no click listener are set up.
            return rootView;
        }

        // The label is only filled when the version string is non-empty; for a version x on a
        // prelive build it reads "Version x (Prelive)". The typeface is set either way.
        TextView textView = rootView.findViewById(R.id.versionNumber);
        String version = Utils.getAppVersion(activity);
        if (version.length() > 0) {
            String versionFull = "Version " + version;
            if(APIConstants.PRELIVE){
                versionFull += " (Prelive)";
            }
            textView.setText(versionFull);
        }
        textView.setTypeface(graphikFont);

        // Adapter that builds each row in code rather than from a layout; it has no backing data,
        // only the enum position.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The login check runs on every call, so the count flips between eleven and four
                // on the next redraw after a token is stored or cleared.
                Application application = activity.getApplication();
                if (isLoggedIn(application)) {
                    return SettingsItem.values().length;
                } else {
                    return GuestSettingsItem.values().length;
                }
            }

            @Override
            public Object getItem(int position) {
                // Rows are identified by position alone, so no item object is exposed.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                // Two view types keep the sign-out row's views in a separate recycle pool from the
                // other rows.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // The position is compared with SIGN_OUT's ordinal, 9, whatever the login state;
                // guest positions stop at 3, so every guest row is type 0.
                return position == SettingsItem.SIGN_OUT.ordinal() ? 1 : 0;
            }

            @Override
            public View getView(final int position, View itemView, final ViewGroup parent) {

                // No recycled view is available, so a RelativeLayout with a title, subtitle,
                // button and toggle is built; later children are drawn over earlier ones, so the
                // toggle sits at the bottom of the stack.
                if (itemView == null) {
                    // Uses the context of the container passed to onCreateView, captured by this
                    // anonymous class.
                    Context context = container.getContext();
                    RelativeLayout relativeLayout = new RelativeLayout(context);

                    TextView title = new TextView(context);
                    title.setTextSize(16);

                    TextView subtitle = new TextView(context);
                    subtitle.setTextSize(16);
                    subtitle.setTextColor(Color.GRAY);

                    Button button = new AppCompatButton(context);
                    button.setText(R.string.settings_sign_in);
                    button.setVisibility(View.VISIBLE);

                    ToggleButton toggle = new ToggleButton(context);

                    relativeLayout.addView(toggle);
                    toggle.setVisibility(View.GONE);
                    relativeLayout.addView(title);
                    relativeLayout.addView(subtitle);
                    relativeLayout.addView(button);

                    // The holder goes into the layout's tag so a recycled row reaches its four
                    // children without searching.
                    ViewHolder holder = new ViewHolder();
                    holder.titleView = title;
                    holder.subtitleView = subtitle;
                    holder.actionButton = button;
                    holder.toggleButton = toggle;
                    relativeLayout.setTag(holder);

                    itemView = relativeLayout;
                }

                // Everything from here down to the switch resets the recycled views, because a row
                // built for one item may be rebound to another. A case that changes padding,
                // layout params, background, visibility, text size or typeface relies on this
                // block to undo it for the next item, so a new property set in a case needs a
                // reset here as well.
                Context context = itemView.getContext();

                ViewHolder holder = (ViewHolder) itemView.getTag();
                final TextView title = holder.titleView;
                TextView subtitle = holder.subtitleView;
                final Button button = holder.actionButton;
                final ToggleButton toggle = holder.toggleButton;

                itemView.setPadding(0, 0, 0, 0);
                title.setTextSize(16);
                // Standard rows are 75dp tall; SEPARATOR and CHANGE_COLOR replace this height and
                // SIGN_IN wraps its content.
                int height = (int)Utils.getCertainDPI(context, 75);
                itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,  height));
                itemView.setBackground(Utils.getListTintBackground());

                // Title and subtitle share the top-left corner with no relative rules; the
                // subtitle's 37dp top padding puts it under the title's 15dp. When the subtitle
                // ends up empty the title is moved to 25dp below.
                title.setPadding((int)Utils.getCertainDPI(context, 25),(int)Utils.getCertainDPI(context, 15), 0 ,0);
                subtitle.setPadding((int)Utils.getCertainDPI(context, 25),(int)Utils.getCertainDPI(context, 37), (int)Utils.getCertainDPI(context, 25) ,0);

                // Restores wrap-content params, replacing the centred full-width params SIGN_IN
                // puts on the title.
                title.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                title.setTypeface(graphikBoldFont);
                title.setTextColor(ContextCompat.getColor(context, R.color.almost_black));
                subtitle.setTypeface(graphikFont);

                // The toggle is hidden by default; only the push notification rows show it.
                toggle.setVisibility(View.GONE);

                // Turns autosizing off, since CHANGE_COLOR turns on uniform autosizing and a
                // recycled button would keep it.
                TextViewCompat.setAutoSizeTextTypeWithDefaults(button, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                button.setWidth((int)Utils.getCertainDPI(context, 95));
                button.setHeight(60);
                button.setBackground(SkyHelper.getButtonTintBackground(context));
                button.setTextColor(TintedImageView.getCurrentTintColor());
                button.setTextSize(18);
                button.setTypeface(euclidFont);
                // The button is hidden by default; only SIGN_OUT, CHANGE_COLOR and SIGN_IN make it
                // visible.
                button.setVisibility(View.GONE);

                subtitle.setVisibility(View.VISIBLE);

                final Application application = activity.getApplication();

                Log.d("VODSettings","Logged In:" + isLoggedIn(application));

                // Chooses the enum that matches getCount's branch, so the position indexes an enum
                // of the same length.
                if (isLoggedIn(application)){
                    switch (SettingsItem.values()[position]) {
                        case PUSH_NOTIFICATION:
                            title.setText(R.string.settings_push_notification);
                            subtitle.setText("");
                            // The toggle already holds the RelativeLayout params it got when
                            // added, so these rules are added to that object in place; repeated
                            // binds add the same rules again.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toggle.getLayoutParams();
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                            params.rightMargin = (int)Utils.getCertainDPI(context, 15);
                            toggle.setLayoutParams(params);
                            toggle.setVisibility(View.VISIBLE);

                            // Reloads the stored value into the static flag on each bind, so the
                            // toggle shows the saved state and the click handler below flips from
                            // it.
                            APIConstants.PUSH_NOTIFICATIONS_ENABLE = SettingSharedPrefData.loadIsPushNotificationsEnabled(context);

                            toggle.setVisibility(View.VISIBLE);
                            toggle.setChecked(APIConstants.PUSH_NOTIFICATIONS_ENABLE);
                            toggle.setClickable(true);

                            InstrumentationCallbacks.setOnClickListenerCalled(
                                    toggle,
                                    view -> {
                                        // Flips the shared flag, mirrors it on the toggle, saves
                                        // it to prefs and passes it to the push manager. For
                                        // example a stored true becomes false, the toggle unchecks
                                        // and push is turned off. The listener is replaced on
                                        // every bind.
                                        APIConstants.PUSH_NOTIFICATIONS_ENABLE = !APIConstants.PUSH_NOTIFICATIONS_ENABLE;
                                        ((ToggleButton) view).setChecked(APIConstants.PUSH_NOTIFICATIONS_ENABLE);
                                        SettingSharedPrefData.storeIsPushNotificationsEnabled(application, APIConstants.PUSH_NOTIFICATIONS_ENABLE);
                                        UAirship.shared().getPushManager().setPushEnabled(APIConstants.PUSH_NOTIFICATIONS_ENABLE);
                                        Log.d("SharedPreferences", "in OnClick: " + APIConstants.PUSH_NOTIFICATIONS_ENABLE);
                                    }
                            );

                            break;

                        case PARENTAL_CONTROL:
                            title.setText(R.string.settings_parental_control);
                            // Subtitle reflects the parental controls flag in the user data held
                            // by UserManager.
                            if(UserManager.getInstance(application).getUserData().parentalControlsEnabled){
                                subtitle.setText(R.string.settings_parental_control_on);
                            }else{
                                subtitle.setText(R.string.settings_parental_control_off);
                            }
                            break;

                        case MANAGE_DEVICES:
                            title.setText(R.string.settings_manage_devices);
                            // With zero registered devices the label stays empty, so the title is
                            // moved down at the end of getView; with 3 devices the plural resource
                            // is chosen by quantity 3 and formatted with 3.
                            int devices = UserManager.getInstance(application).getUserData().registeredDevices.size();
                            String devicesLabel = "";
                            if(devices > 0){
                                devicesLabel = getResources().getQuantityString(R.plurals.settings_manage_devices_devices, devices, devices);
                            }
                            subtitle.setText(devicesLabel);
                            break;

                        case VIDEO_QUALITY:
                            title.setText(R.string.settings_video_quality);
                            // Subtitle follows the stored low-quality stream flag: low when set,
                            // high otherwise.
                            if(SettingSharedPrefData.loadIsLowQualityStream(context)){
                                subtitle.setText(R.string.settings_video_quality_low);
                            }else{
                                subtitle.setText(R.string.settings_video_quality_high);
                            }
                            break;

                        case TERMS_AND_CONDITIONS:
                            title.setText(R.string.settings_terms_and_conditions);
                            subtitle.setText("");
                            break;

                        case DOWNLOAD:
                            title.setText(R.string.settings_download);
                            subtitle.setText("");
                            break;

                        case FEEDBACK:
                            title.setText(R.string.settings_feedback);
                            subtitle.setText("");
                            break;

                        case SEPARATOR:
                            title.setText("");
                            subtitle.setText("");
                            // A grey 30dp spacer row with blank text. The item click listener has
                            // no SEPARATOR case, so tapping it does nothing.
                            itemView.setBackgroundColor(Color.rgb(228,228,228));
                            int separatorHeight = (int)Utils.getCertainDPI(context, 30);
                            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, separatorHeight));
                            itemView.setClickable(false);
                            itemView.setFocusableInTouchMode(false);
                            break;

                        case FAQS:
                            title.setText(R.string.settings_faqs);
                            subtitle.setText("");
                            break;

                        case SIGN_OUT:
                            // Adds 13dp right padding so the right-aligned sign-out button keeps
                            // off the edge.
                            itemView.setPadding(0, 0, (int)Utils.getCertainDPI(context, 13), 0);
                            title.setTypeface(graphikBoldFont);

                            // Shows the user's given and family names in bold; when the family
                            // name is null only the given name is shown, followed by a space.
                            if(UserManager.getInstance(application).getUserData().familyName != null) {
                                title.setText(Html.fromHtml("<b>" + UserManager.getInstance(application).getUserData().givenName + " " + UserManager.getInstance(application).getUserData().familyName + "</b>"));
                            }else{
                                title.setText(Html.fromHtml("<b>" + UserManager.getInstance(application).getUserData().givenName + " </b>"));
                            }
                            // The button is placed at the right, full row height, over the same
                            // layout as the name.
                            RelativeLayout.LayoutParams signOutButtonlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            signOutButtonlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
                            signOutButtonlayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                            button.setLayoutParams(signOutButtonlayoutParams);
                            // Text colours come from Utils.getPressableText applied to the current
                            // tint.
                            button.setTextColor(Utils.getPressableText(TintedImageView.getCurrentTintColor()));
                            button.setTypeface(graphikBoldFont);
                            button.setPadding(0,0,0,0);

                            InstrumentationCallbacks.setOnClickListenerCalled(
                                    button,
                                    view -> {
                                        ((TextView) view).setTextColor(TintedImageView.getCurrentTintColor());
                                        // A tap first recolours the button text with the tint,
                                        // then asks UserManager to sign the user out.
                                        UserManager.getInstance(application).userLogout();
                                    }
                            );

                            button.setText(R.string.settings_sign_out);
                            button.setBackground(null);
                            button.setTextSize(18);

                            button.setVisibility(View.VISIBLE);
                            // With the subtitle gone and empty, the end-of-bind check moves the
                            // name down to the 25dp position.
                            subtitle.setVisibility(View.GONE);
                            subtitle.setText("");

                            break;

                        case CHANGE_COLOR:
                            // A 100dp grey row with 10dp top padding holding a centred button.
                            int chainColorsHeight = (int)Utils.getCertainDPI(context, 100);
                            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, chainColorsHeight));
                            itemView.setPadding(0, (int)Utils.getCertainDPI(context, 10), 0, 0);
                            itemView.setBackgroundColor(Color.rgb(228,228,228));

                            Point size = new Point();
                            activity.getWindowManager().getDefaultDisplay().getSize(size);

                            // Width is the screen width divided by 1.2, e.g. 1080 px gives 900 px;
                            // height is 50dp.
                            RelativeLayout.LayoutParams colorChangingButtonlayoutParams = new RelativeLayout.LayoutParams(
                                    (int)((double)size.x / 1.2),
                                    (int)Utils.getCertainDPI(activity,50)
                            );
                            colorChangingButtonlayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            button.setLayoutParams(colorChangingButtonlayoutParams);
                            button.setIncludeFontPadding(false);

                            button.setTextColor(Color.WHITE);
                            button.setTextSize(26);
                            button.setText(R.string.settings_change_app_color);

                            // Uniform autosizing lets the 26sp text shrink to fit the button; the
                            // reset at the top of getView turns it off again for other rows.
                            TextViewCompat.setAutoSizeTextTypeWithDefaults(button, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

                            InstrumentationCallbacks.setOnClickListenerCalled(
                                    button,
                                    view -> {
                                        // The tint only advances when the host activity implements
                                        // the tint callback; the list and navigation menu are
                                        // refreshed either way.
                                        if (activity instanceof TintedImageView.TintedImageViewCallback) {
                                            TintedImageView.TintedImageViewCallback callback = (TintedImageView.TintedImageViewCallback) activity;
                                            TintedImageView.incrementTintColor(activity.getApplication(), callback);
                                        }
                                        // parent is the ListView given to getView, and
                                        // findViewById also matches a view's own id, so this
                                        // returns the same list.
                                        ListView listView = parent.findViewById(R.id.settingsListView);
                                        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                                        adapter.notifyDataSetChanged();

                                        ((VODHomeActivity)activity).RefreshNavigationMenu();
                                    }
                            );

                            button.setVisibility(View.VISIBLE);

                            subtitle.setVisibility(View.GONE);
                            // A single space rather than an empty string keeps the subtitle length
                            // at 1, so the title padding change at the end of getView is skipped
                            // for this row.
                            subtitle.setText(" ");
                            title.setText(" ");
                            break;
                    }
                }else{
                    // Guest rows: the push toggle, FAQs and terms rows mirror their signed-in
                    // versions, and SIGN_IN takes the last position.
                    switch(GuestSettingsItem.values()[position]){
                        case PUSH_NOTIFICATION:
                            title.setText(R.string.settings_push_notification);
                            subtitle.setText("");
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toggle.getLayoutParams();
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                            params.rightMargin = (int)Utils.getCertainDPI(context, 15);
                            toggle.setLayoutParams(params);
                            toggle.setVisibility(View.VISIBLE);

                            APIConstants.PUSH_NOTIFICATIONS_ENABLE = SettingSharedPrefData.loadIsPushNotificationsEnabled(context);

                            toggle.setVisibility(View.VISIBLE);
                            toggle.setChecked(APIConstants.PUSH_NOTIFICATIONS_ENABLE);
                            toggle.setClickable(true);
                            // A guest tap is stored and applied the same way as a signed-in one.
                            InstrumentationCallbacks.setOnClickListenerCalled(toggle, view -> {
                                APIConstants.PUSH_NOTIFICATIONS_ENABLE = !APIConstants.PUSH_NOTIFICATIONS_ENABLE;
                                ((ToggleButton) view).setChecked(APIConstants.PUSH_NOTIFICATIONS_ENABLE);
                                SettingSharedPrefData.storeIsPushNotificationsEnabled(application, APIConstants.PUSH_NOTIFICATIONS_ENABLE);
                                UAirship.shared().getPushManager().setPushEnabled(APIConstants.PUSH_NOTIFICATIONS_ENABLE);
                            });
                            break;

                        case FAQS:
                            title.setText(R.string.settings_faqs);
                            subtitle.setText("");
                            break;

                        case TERMS_AND_CONDITIONS:
                            title.setText(R.string.settings_terms_and_conditions);
                            subtitle.setText("");
                            break;

                        case SIGN_IN:
                            // The row wraps its content, with 10dp top padding and a grey
                            // background, so its height follows the message and button.
                            itemView.setPadding(0, (int)Utils.getCertainDPI(context, 10), 0, 0);
                            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                            itemView.setBackgroundColor(Color.rgb(228,228,228));

                            // The title fills the width and centres the sign-in message,
                            // overriding the default wrap-content params.
                            RelativeLayout.LayoutParams signInMessagelayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            signInMessagelayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                            title.setLayoutParams(signInMessagelayoutParams);
                            title.setGravity(Gravity.CENTER);
                            title.setPadding(
                                    (int)Utils.getCertainDPI(context, 4),
                                    0,
                                    (int)Utils.getCertainDPI(context, 4),
                                    (int)Utils.getCertainDPI(context, 3)
                            );

                            title.setText(
                                    Html.fromHtml("To manage <b>your settings, watch live TV</b> and<br><b>remote record</b> shows, please Sign In")
                            );

                            title.setTextSize(16);
                            // Gives the title an id so the button's BELOW rule can place the
                            // button under it.
                            title.setId(100);

                            Point size = new Point();
                            activity.getWindowManager().getDefaultDisplay().getSize(size);

                            // The button is half the screen width, e.g. 540 px on a 1080 px wide
                            // screen, centred under the message.
                            int signInButtonWidth = size.x / 2;
                            RelativeLayout.LayoutParams signInlayoutParams = new RelativeLayout.LayoutParams(signInButtonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            signInlayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            signInlayoutParams.addRule(RelativeLayout.BELOW, title.getId());
                            button.setLayoutParams(signInlayoutParams);
                            button.setIncludeFontPadding(false);

                            button.setTextColor(Color.WHITE);
                            button.setTextSize(26);
                            button.setText(R.string.settings_sign_in);

                            InstrumentationCallbacks.setOnClickListenerCalled(
                                    button,
                                    view -> {
                                        // Opens sign-in and redraws the list. The list switches to
                                        // the signed-in rows once isLoggedIn sees a token.
                                        ((VODHomeActivity) activity).launchLoginScreen();
                                        // parent is the ListView itself, as in the colour button
                                        // handler.
                                        ListView listView = parent.findViewById(R.id.settingsListView);
                                        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                                        adapter.notifyDataSetChanged();
                                    }
                            );

                            button.setVisibility(View.VISIBLE);

                            subtitle.setVisibility(View.GONE);
                            // A single space keeps the subtitle non-empty, so the end-of-bind
                            // padding change leaves the title's padding as set above.
                            subtitle.setText(" ");
                            break;
                    }
                }
                // Rows with no subtitle text get a 25dp top padding instead of 15dp, moving the
                // lone title down; TERMS_AND_CONDITIONS, for example, ends here with an empty
                // subtitle.
                if (subtitle.length() == 0) {
                    title.setPadding((int) Utils.getCertainDPI(context, 25), (int) Utils.getCertainDPI(context, 25), 0, 0);
                }

                return itemView;
            }
        };

        // The click listener maps positions with the same enums and login check as the adapter.
        ListView listView = rootView.findViewById(R.id.settingsListView);
        listView.setAdapter(adapter);
        InstrumentationCallbacks.setOnItemClickListenerCalled(
                listView,
                (parent, view, position, id) -> {
                    Log.d("SharedPreferences", "in Settings Activity: " + APIConstants.PUSH_NOTIFICATIONS_ENABLE);
                    // Only navigation rows are handled here; PUSH_NOTIFICATION, SEPARATOR,
                    // SIGN_OUT, CHANGE_COLOR and SIGN_IN have no case, since their toggle or
                    // button takes the tap.
                    if (isLoggedIn(activity)) {
                        switch (SettingsItem.values()[position]) {
                            case PARENTAL_CONTROL:
                                ParentalControlsActivity.push(activity);
                                break;

                            case MANAGE_DEVICES:
                                ManageDevicesActivity.push(activity);
                                break;

                            case VIDEO_QUALITY:
                                VideoQualityActivity.push(activity);
                                break;

                            case TERMS_AND_CONDITIONS:
                                TermsAndConditionsActivity.push(activity, true, false);
                                break;

                            case DOWNLOAD:
                                DownloadSettingsActivity.Companion.push(activity);
                                break;

                            case FEEDBACK:
                                // Feedback needs a network connection; without one an alert with a
                                // single OK button is shown instead.
                                if (ConnectionStateMonitorKt.isNetworkAvailable(getActivity())) {
                                    showFeedbackDialog();
                                } else {
                                    new AlertDialog.Builder(view.getContext())
                                            .setMessage(R.string.settings_not_connected)
                                            .setNeutralButton(R.string.ok, null)
                                            .create()
                                            .show();
                                }
                                break;

                            case FAQS:
                                openFaqs(activity);
                                break;
                        }
                    } else {
                        // Guests can only open FAQs and terms from a row tap.
                        switch (GuestSettingsItem.values()[position]) {
                            case FAQS:
                                openFaqs(activity);
                                break;
                            case TERMS_AND_CONDITIONS:
                                TermsAndConditionsActivity.push(activity,true, false);
                                break;
                        }
                    }
                }
        );

        return rootView;
    }

    /**
     * A stored session token of any value counts as signed in; only a null token counts as signed
     * out.
     */
    private static Boolean isLoggedIn(Context context){
        final String token = SkySharedPrefData.getAuthSessionToken(context);
        return (token != null);
    }

    /**
     * Shared by the signed-in and guest FAQ rows.
     */
    private void openFaqs(Context context){
        FAQActivity.push(context);
    }

    /**
     * When the user's stored email passes Utils.checkEmail, the feedback screen opens at once;
     * otherwise a dialog asks for an address first.
     */
    private void showFeedbackDialog() {
        if (Utils.checkEmail(UserManager.getInstance(getActivity()).getUserData().email)) {
            FeedbackActivity.push(getActivity());
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.feedbaack_dialog, null);

            // The custom layout supplies the email field, tinted with the current colour.
            builder.setView(view);
            Activity activity = getActivity();
            final EditText emailText = view.findViewById(R.id.emailText);
            emailText.setBackgroundColor(TintedImageView.getCurrentTintColor());
            builder.setTitle(R.string.settings_email_feedback_title);
            builder.setMessage(R.string.settings_email_feedback_message);
            // OK hands the typed text to submitFeedback for checking; Cancel just closes the
            // dialog.
            builder.setPositiveButton(R.string.ok, (dialog, id) -> submitFeedback(emailText, activity, dialog, id));
            builder.setNegativeButton(R.string.cancel, (dialog, id) -> dismissDialog(dialog, id));

            // Create the AlertDialog
            AlertDialog alertDialog = builder.create();
            // The dialog's buttons can only be fetched after show(), so they are tinted after it.
            alertDialog.show();
            Button buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonNegative.setTextColor(TintedImageView.getCurrentTintColor());
            buttonPositive.setTextColor(TintedImageView.getCurrentTintColor());
        }
    }

    /**
     * A valid address opens the feedback screen with that address; an invalid one closes the
     * dialog and shows an error message, so the user has to start again from the row.
     */
    private void submitFeedback(EditText emailText, Activity activity, DialogInterface dialog, int id) {
        if (Utils.checkEmail(emailText.getText().toString())) {
            FeedbackActivity.push(activity, emailText.getText().toString());
        } else {
            dialog.dismiss();
            VODUtils.showMessageToUser(activity, getString(R.string.settings_email_feedback_address_error));
        }
    }

    /**
     * Closes the email dialog when Cancel is pressed.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Holds the four child views of a row, stored as the row layout's tag and read back on every
     * bind.
     */
    class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        Button actionButton;
        ToggleButton toggleButton;
    }
}
