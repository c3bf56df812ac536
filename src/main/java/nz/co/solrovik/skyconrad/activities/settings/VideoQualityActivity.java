/*
 * Settings screen with a fixed two-row list built in code by an anonymous adapter: row 0 holds a
 * high/low video quality toggle and row 1 holds explanatory HTML text. The toggle's checked state
 * is the inverse of the stored low-quality flag in shared preferences. Any change to the toggle
 * stores the new value and raises the reload flag on the SCAManager singleton. Rows are built once
 * and reused through a ViewHolder kept in the view tag, so each bind must reset everything that
 * differs between the two positions.
 */
package nz.co.solrovik.skyconrad.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;

public class VideoQualityActivity extends SkyConradActivity {
    /**
     * Loaded in onCreate before the adapter is created; getView applies it to every new title
     * view.
     */
    private Typeface typeface;

    public static void push(Context context) {
        Intent videoQualityIntent = new Intent(context, VideoQualityActivity.class);
        context.startActivity(videoQualityIntent);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onStart() {
        super.onStart();
        setActionBarCustomView();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        updateActionBar();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_video_quality);

        Log.d("Analytics", "Before Screen veiw event");
        SkyEPGApplication application = SkyEPGApplication.getApplication();
        application.trackScreenView("Video Quality Screen");

        setSupportActionBar((Toolbar)this.findViewById(R.id.action_bar));

        this.typeface = SkyHelper.getGraphikFont(this);

        final int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitle = findViewById(titleId);

        if (actionBarTitle != null) {
            actionBarTitle.setPadding(30, 0, 0, 0);
        }

        // getCount is fixed at 2 and getItem returns null, because each row's content depends only
        // on its position.
        BaseAdapter adapter = new BaseAdapter() {
            class ViewHolder {
                TextView titleView;
                ToggleButton toggleButton;
            }

            @Override public int getCount() {
                return 2;
            }

            @Override public Object getItem(int position) {
                return null;
            }

            @Override public long getItemId(int position) {
                return position;
            }

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // Both positions build the same layout, a RelativeLayout holding a title and a
                // toggle, so a recycled view from either row can be bound to the other.
                if(convertView == null) {
                    convertView = new RelativeLayout(VideoQualityActivity.this);

                    TextView titleView = new TextView(VideoQualityActivity.this);
                    titleView.setTextSize(16);
                    titleView.setTypeface(typeface);

                    ToggleButton toggleButton = new ToggleButton(VideoQualityActivity.this);
                    toggleButton.setTextOn("High Quality");
                    toggleButton.setTextOff("Low Quality");

                    // convertView was created just above as this RelativeLayout, so the cast
                    // always succeeds.
                    RelativeLayout relativeLayout = (RelativeLayout)convertView;

                    relativeLayout.addView(titleView);
                    relativeLayout.addView(toggleButton);

                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.titleView = titleView;
                    viewHolder.toggleButton = toggleButton;

                    convertView.setTag(viewHolder);
                }

                ViewHolder viewHolder = (ViewHolder)convertView.getTag();
                TextView titleView = viewHolder.titleView;
                ToggleButton toggleButton = viewHolder.toggleButton;

                // Row padding and background are set on every bind. Row 1 then overrides the
                // background with a flat grey.
                convertView.setPadding(0, 0, (int)Utils.getCertainDPI(VideoQualityActivity.this, 12), 0);
                convertView.setBackground(Utils.getListTintBackground());
                // The title gets equal padding on all four sides by default; row 1 below reduces
                // only the bottom.
                titleView.setPadding(
                        (int)Utils.getCertainDPI(VideoQualityActivity.this, 25),
                        (int)Utils.getCertainDPI(VideoQualityActivity.this, 25),
                        (int)Utils.getCertainDPI(VideoQualityActivity.this, 25),
                        (int)Utils.getCertainDPI(VideoQualityActivity.this, 25));

                // Position 0 shows the toggle with its title. Any other position, which here can
                // only be 1, hides the toggle and shows the explanation.
                if(position == 0){
                    toggleButton.setVisibility(View.VISIBLE);
                    titleView.setText("Video Quality Setting");
                    RelativeLayout.LayoutParams layoutParams =
                            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // -1 is RelativeLayout.TRUE, so the toggle sits against the right edge and is
                    // centred vertically.
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                    toggleButton.setLayoutParams(layoutParams);
                    toggleButton.setPadding(
                            (int)Utils.getCertainDPI(VideoQualityActivity.this, 12),
                            (int)Utils.getCertainDPI(VideoQualityActivity.this, 12),
                            (int)Utils.getCertainDPI(VideoQualityActivity.this, 12),
                            (int)Utils.getCertainDPI(VideoQualityActivity.this, 12));
                    // Shows the stored setting. The listener is attached afterwards, so binding
                    // does not run the store path below.
                    toggleButton.setOnCheckedChangeListener(null);
                    // Example: a stored low-quality value of true leaves the toggle unchecked, so
                    // it shows its off text, "Low Quality".
                    toggleButton.setChecked(!SettingSharedPrefData.loadIsLowQualityStream(VideoQualityActivity.this));
                    // Example: checking the toggle stores low quality as false. The reload flag is
                    // raised on every change, even when the user switches back to the previous
                    // value.
                    toggleButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        SCAManager.getInstance().reloadVideoDueToSettingsChange = true;
                        SettingSharedPrefData.storeIsLowQualityStream(VideoQualityActivity.this, !isChecked);
                    });
                } else {
                    titleView.setPadding(
                            (int)Utils.getCertainDPI(VideoQualityActivity.this, 25),
                            (int)Utils.getCertainDPI(VideoQualityActivity.this, 25),
                            (int)Utils.getCertainDPI(VideoQualityActivity.this, 25),
                            (int)Utils.getCertainDPI(VideoQualityActivity.this, 12));
                    toggleButton.setVisibility(View.GONE);
                    // Clearing the listener matters because a recycled row-0 view must not keep a
                    // callback on its now-hidden toggle.
                    toggleButton.setOnCheckedChangeListener(null);
                    convertView.setBackgroundColor(Color.rgb(228, 228, 228));
                    // Only row 1 is given explicit list layout params; row 0 keeps the ones
                    // supplied by the list.
                    convertView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The single-argument Html.fromHtml renders the bold tags and line breaks as
                    // styled text.
                    titleView.setText(Html.fromHtml("Choose <b>High Quality</b> video for the best picture and sound.<br><br>Choose <b>Low Quality</b> video to restrict your data use.<br><br>SKY GO uses adaptive video streaming to deliver the best quality picture that your internet connection speed can support - this is capped at 1500kbps for High Quality video and 700kbps for Low Quality video.<br><br>SKY Television is not responsible for personal data use on SKY GO. Check with your ISP or mobile phone provider to ensure you are on the right plan for making the most of SKY GO."));
                }
                return convertView;
            }
        };

        ListView listView = this.findViewById(R.id.videoQualityListView);
        listView.setAdapter(adapter);
    }

    @Override public void onResume() {
        super.onResume();

    }

    @Override public void onPause() {
        super.onPause();
    }
}
