/*
 * Presents a parental-controls settings screen as a list. The first four rows are Forgot PIN, an
 * on/off switch for parental controls, Change PIN and a section header. These are followed by one
 * row per content rating, marked Allowed or Restricted against the user's rating level. The screen
 * opens locked: a touch blocker and a scroll listener hold the list at its top until an activity
 * result of RESULT_OK sets pinVerified, and the action bar lock icon re-locks or asks for the PIN
 * again. Rating and switch changes go through UserManager behind a loading view, and the
 * settingsUpdating flag blocks further rating and lock taps while a rating update is pending.
 */
package nz.co.solrovik.skyconrad.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.model.ChannelRating;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.auth.UserManager;

public class ParentalControlsActivity extends SkyConradActivity {

    /**
     * Local copy of the user's parental-controls switch. It decides the toggle's checked state and
     * whether rating cells show their disableRating view, and its flipped value is what the toggle
     * request sends.
     */
    private boolean parentalControlsEnabled;
    /**
     * Highest rating id the user may watch; a rating row reads Allowed when its parsed id is at
     * most this value. It starts from user data or 14 and changes only after a successful rating
     * update.
     */
    private int ratingLevel;
    private Typeface euclidFont;
    private Typeface graphikFont;
    /**
     * True from an activity result of RESULT_OK until the lock icon re-locks the screen. While
     * false, the touch blocker takes taps, scrolling snaps back to the first row and the Forgot
     * PIN row stays usable.
     */
    private boolean pinVerified;
    /**
     * Set after a rating update is sent and cleared by either outcome of the update callbacks.
     * While set, rating taps and lock icon taps are ignored.
     */
    private boolean settingsUpdating = false;

    /**
     * Starts this screen from the given context with an explicit intent that carries no extras.
     */
    public static void push(Context context) {
        Intent intent = new Intent(context, ParentalControlsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item behaves like the system back button; any other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The custom action bar view is installed here, before the window first gains focus,
        // because updateActionBar reads it back through getSupportActionBar().getCustomView().
        setActionBarCustomView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain and loss, so the title, lock icon and both click handlers are
        // reapplied each time, for example after closing a dialog or returning from PIN entry.
        updateActionBar();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Analytics","Before Screen veiw event");
        SkyEPGApplication.getApplication().trackScreenView("Parental Controls Screen");

        List<ChannelRating> ratings;
        /**
         * List<ChannelRating> ratings is a list which contains the parental ratings
         * retrieved from SkyConfigManager
         */
        if (SkyConfigManager.getInstance().getRatings(this)!=null && !SkyConfigManager.getInstance().getRatings(this).isEmpty())
        {
            ratings=SkyConfigManager.getInstance().getRatings(this);
            /**
             * Retrieve the list of parental ratings from the SkyConfigManager class
             */
        }

        else
        {
            /**
             * Instead a default list is used
             */
            ArrayList<ChannelRating> defaultRatings = new ArrayList<>();
            ratings = defaultRatings;

            // Fallback ratings use the ids 2, 4, 6, 8 and 10 in ascending order; with the fallback
            // level of 14, every one of them reads Allowed.
            ChannelRating ratingG=new ChannelRating("2","General Showing", "G");
            ChannelRating ratingP=new ChannelRating("4","Parental Guidance", "PG");
            ChannelRating ratingM=new ChannelRating("6","Mature", "M");
            ChannelRating rating16=new ChannelRating("8","16", "16");
            ChannelRating rating18=new ChannelRating("10","18", "18");

            defaultRatings.add(ratingG);
            defaultRatings.add(ratingP);
            defaultRatings.add(ratingM);
            defaultRatings.add(rating16);
            defaultRatings.add(rating18);
            SkyConfigManager.getInstance().setRatings(defaultRatings);


        }

        if (UserManager.getInstance(getApplication()).getUserData()!=null)
            ratingLevel = UserManager.getInstance(getApplication()).getUserData().parentalRatingLevel;
            /**
             * Get the parental rating level from the UserManager class
             */
        else
            ratingLevel=14;
        /**
         * Otherwise ratingLevel defaults to 14
         */
        if (UserManager.getInstance(getApplication()).getUserData()!= null)
            parentalControlsEnabled = UserManager.getInstance(getApplication()).getUserData().parentalControlsEnabled;
            /**
             * Retrieve parental controls enabled from the UserManager class
             */
        else
            parentalControlsEnabled=true;
        /**
         * Otherwise parentalControlsEnabled is set to true
         */

        setContentView(R.layout.activity_settings_parental_control);

        Toolbar pToolbar = findViewById(R.id.parental_layout_toolbar);
        setSupportActionBar(pToolbar);
        euclidFont = SkyHelper.getEuclidFont( this);
        graphikFont = SkyHelper.getGraphikFont(this);

        // Tapping the blocker while locked launches PIN entry. After verification,
        // onActivityResult leaves it in place but makes it transparent and unclickable.
        InstrumentationCallbacks.setOnClickListenerCalled(findViewById(R.id.touchBlocker),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTouchBlockerClick(v);
            }
        });


        // Copied into a final local so the anonymous adapter below can capture the chosen list.
        final List<ChannelRating> finalRatings = ratings;
        /**
                * finalRatings uses the data retrieved from the SkyConfigManager class
                * @link SkyConfigManager
        */
        BaseAdapter adapter = new BaseAdapter() {

            // Two row kinds exist: built-in settings rows that share one programmatic layout, and
            // inflated rating cells. Keeping them as separate types stops ListView from recycling
            // a rating cell into a settings position or the reverse.
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Example: with five ratings, positions 0 to 3 are type 0 and positions 4 to 8 are
                // type 1, where each rating sits at index position minus 4.
                if (position > 3) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public int getCount() {
                if (finalRatings != null) {
                // Four fixed settings rows plus one per rating, giving 9 rows for the five
                // fallback ratings.
                return 4 + (finalRatings.size());
                }
                else
                    return 4+8;
            }

            // getView binds rows directly from their position, so no item object is exposed.
            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A new view is built only when ListView has none to recycle for this type. All
                // per-position state is applied after this block, so a recycled view is fully
                // restyled.
                if (convertView == null) {

                    if (getItemViewType(position) == 1) {
                        convertView = getLayoutInflater().inflate(R.layout.parental_controls_cell, null);
                        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Utils.getCertainDPI(getApplicationContext(), 75)));
                        convertView.setBackground(Utils.getListTintBackground());
                    } else {
                        // Each settings row is built in code as a 75 dp RelativeLayout holding a
                        // label, a grey description and a hidden toggle. A RatingViewHolder tag
                        // keeps these references for later binds.
                        RelativeLayout layout = new RelativeLayout(ParentalControlsActivity.this);
                        convertView = layout;
                        layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Utils.getCertainDPI(getApplicationContext(), 75)));
                        TextView labelText = new TextView(ParentalControlsActivity.this);
                        labelText.setTextSize(16);
                        TextView descText = new TextView(ParentalControlsActivity.this);
                        descText.setTextSize(16);
                        descText.setTextColor(Color.GRAY);
                        layout.addView(labelText);
                        layout.addView(descText);
                        ToggleButton toggle = new ToggleButton(ParentalControlsActivity.this);
                        layout.addView(toggle);
                        toggle.setVisibility(View.GONE);

                        ParentalControlsActivity.RatingViewHolder holder = new ParentalControlsActivity.RatingViewHolder();
                        holder.labelText = labelText;
                        holder.descText = descText;
                        holder.toggle = toggle;
                        holder.rowLayout = layout;

                        convertView.setTag(holder);
                    }

                }

                if (getItemViewType(position) == 1) {
                    // A rating cell's disableRating view is shown only while parental controls are
                    // switched off.
                    if (parentalControlsEnabled) {
                        convertView.findViewById(R.id.disableRating).setVisibility(View.GONE);
                    } else {
                        convertView.findViewById(R.id.disableRating).setVisibility(View.VISIBLE);
                    }
                    /**
                     * Bind the parental rating for this row to the TextViews in the list cell.
                     */
                    final ChannelRating rating = finalRatings.get(position - 4);
                    TextView valueTextView = convertView.findViewById(R.id.valueText);
                    TextView descTextView = convertView.findViewById(R.id.descText);
                    valueTextView.setTypeface(euclidFont);
                    descTextView.setTypeface(graphikFont);
                    valueTextView.setText(rating.getRatingValue());
                    descTextView.setText(rating.getRatingDescription());


                    TextView stateTextView = convertView.findViewById(R.id.stateText);
                    stateTextView.setTypeface(graphikFont);

                    ImageView tickImageView = convertView.findViewById(R.id.tickImage);


                        tickImageView.setImageDrawable(
                                TintedImageView.tintDrawableWithCurrentTintColor(ParentalControlsActivity.this, getResources().getDrawable(R.drawable.register_tick))
                        );

                    // Rating ids are strings parsed as integers, and a non-numeric id makes
                    // parseInt throw NumberFormatException. Example: with ratingLevel 6, ids 2, 4
                    // and 6 read Allowed with a tick, while 8 and 10 read Restricted with the tick
                    // hidden but still taking up its space.
                    if (Integer.parseInt(rating.getRatingId()) <= ratingLevel) {
                        stateTextView.setText("Allowed");
                        tickImageView.setVisibility(View.VISIBLE);
                    } else {
                        stateTextView.setText("Restricted");
                        tickImageView.setVisibility(View.INVISIBLE);
                    }

                    final View finalConvertView = convertView;
                    // The listener is replaced on every bind, so a recycled cell always reports
                    // the rating for its current position.
                    InstrumentationCallbacks.setOnClickListenerCalled(convertView,new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onRatingSelected(rating, finalConvertView, v);
                        }
                    });

                } else {
                    // Type 0 views always carry the holder tag set when they were built, so this
                    // cast holds.
                    RatingViewHolder holder = (RatingViewHolder) convertView.getTag();
                    TextView labelText = holder.labelText;
                    RelativeLayout rowLayout = holder.rowLayout;
                    TextView descText = holder.descText;
                    ToggleButton toggle = holder.toggle;


                        // Padding, fonts, toggle visibility, background and clickability are reset
                        // on every settings row. The header row at position 3 changes these, and
                        // its view may be recycled for another position.
                        labelText.setPadding((int) Utils.getCertainDPI(ParentalControlsActivity.this, 25), (int) Utils.getCertainDPI(ParentalControlsActivity.this, 25), 0, (int) Utils.getCertainDPI(ParentalControlsActivity.this, 15));
                        descText.setPadding((int) Utils.getCertainDPI(ParentalControlsActivity.this, 25), (int) Utils.getCertainDPI(ParentalControlsActivity.this, 37), 0, 0);

                    labelText.setTypeface(graphikFont);
                    descText.setTypeface(graphikFont);
                    toggle.setVisibility(View.GONE);
                    convertView.setBackground(Utils.getListTintBackground());
                    convertView.setClickable(true);


                    if (position == 0) {
                        labelText.setText("Forgot PIN");
                        labelText.setTextColor(getResources().getColor(R.color.black_standard));
                        labelText.setEnabled(true);
                        descText.setText("");
                        labelText.setVisibility(View.VISIBLE);
                        Log.d("Parent", "Pin verified: inOnCreate  " +labelText.getText().toString()+pinVerified );
                        // Once the PIN is verified, the Forgot PIN row is greyed out, disabled and
                        // unclickable. Otherwise it gets a white background and opens the
                        // reset-PIN confirmation.
                        if (pinVerified) {
                            labelText.setTextColor(getResources().getColor(R.color.progress_background_grey));
                            labelText.setEnabled(false);
                            convertView.setClickable(false);

                        } else {
                            rowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            labelText.setTextColor(getResources().getColor(R.color.black_standard));
                            rowLayout.setEnabled(true);
                            // The handler is attached to rowLayout, which is the same object as
                            // convertView for settings rows.
                            InstrumentationCallbacks.setOnClickListenerCalled(rowLayout,new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onForgotPinClick(v);
                                }
                            });
                        }


                    } else if (position == 1) {
                        labelText.setText("Parental Controls");
                        labelText.setVisibility(View.VISIBLE);
                        labelText.setClickable(false);
                        descText.setText("");

                        // The toggle was added to a RelativeLayout, so its params are
                        // RelativeLayout params. The rules pin it to the right edge, centred
                        // vertically, with a 15 dp margin.
                        RelativeLayout.LayoutParams toggleParams = (RelativeLayout.LayoutParams) toggle.getLayoutParams();
                        toggleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        toggleParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        toggleParams.rightMargin = (int) Utils.getCertainDPI(ParentalControlsActivity.this, 15);
                        toggle.setLayoutParams(toggleParams);
                        toggle.setVisibility(View.VISIBLE);
                        toggle.setChecked(parentalControlsEnabled);
                        // The toggle itself ignores taps; the whole row takes the click, and the
                        // checked state changes only from parentalControlsEnabled.
                        toggle.setClickable(false);

                        InstrumentationCallbacks.setOnClickListenerCalled(convertView,new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onParentalControlToggled(toggle, v);
                            }
                        });

                    } else if (position == 2) {
                        labelText.setText("Change PIN");
                        descText.setText("");
                        labelText.setVisibility(View.VISIBLE);
                        labelText.setTextColor(getResources().getColor(R.color.black_standard));
                        InstrumentationCallbacks.setOnClickListenerCalled(convertView,new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onChangePinClick(v);
                            }
                        });

                    } else {

                        // Clears any listener left over from a recycled view, because the header
                        // row must not react to taps.
                        InstrumentationCallbacks.setOnClickListenerCalled(convertView, null);
                        convertView.setClickable(false);

                        labelText.setVisibility(View.GONE);
                        descText.setText("RESTRICT BY CLASSIFICATION");
                        descText.setTypeface(euclidFont);
                        descText.setTextColor(Color.BLACK);
                        descText.setPadding((int) Utils.getCertainDPI(ParentalControlsActivity.this, 25), (int) Utils.getCertainDPI(ParentalControlsActivity.this, 46), 0, 0);

                        // A grey background sets the header apart from the rating rows that follow
                        // it.
                        convertView.setBackgroundColor(Color.rgb(218, 218, 218));

                    }
                }
                return convertView;
            }

            private void onRatingSelected(final ChannelRating rating, View convertView, View v) {
                if (settingsUpdating == false) {


                        // Tells SCAManager that settings changed; the parental-controls toggle
                        // sets the same flag.
                        SCAManager.getInstance().reloadVideoDueToSettingsChange = true;

                        final RelativeLayout layout = findViewById(R.id.loadingFlood);

                        // The id is already a string, so String.valueOf passes it through
                        // unchanged. The response goes to onParentalLevelUpdated, which hides the
                        // loading view and clears settingsUpdating.
                        UserManager.getInstance(ParentalControlsActivity.this).updateUserParentalLevel(String.valueOf(rating.getRatingId()), new UserManager.OnResponseReceivedListener() {
                            @Override
                            public void onResponseReceived(boolean success, String message) {
                                onParentalLevelUpdated(layout, rating, success, message);
                            }
                        });


                        // The loading view and the settingsUpdating flag are applied after the
                        // request has been sent.
                        showLoadingView(layout, "Updating...");

                        settingsUpdating = true;
                    Log.d("Parent", "IT IS HERE **********************" );
                    // Restyling depends on a holder tag on the tapped view; within this class,
                    // such tags are set only on the settings rows built in getView.
                    if(convertView.getTag()!= null)
                    {
                        RatingViewHolder holder = (RatingViewHolder) convertView.getTag();
                        TextView labelText = holder.labelText;
                        RelativeLayout rowLayout = holder.rowLayout;
                        TextView descText = holder.descText;
                        ToggleButton toggle = holder.toggle;
                        Log.d("Parent",labelText.getText().toString());
                        Log.d("Parent",descText.getText().toString());
                        Log.d("Parent",toggle.getText().toString());


                        if(pinVerified)
                        {
                            rowLayout.setBackgroundColor(getResources().getColor(R.color.blocked_grey));
                            labelText.setTextColor(getResources().getColor(R.color.progress_background_grey));
                            rowLayout.setEnabled(false);
                            labelText.setEnabled(true);
                        }else{

                            rowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            labelText.setTextColor(getResources().getColor(R.color.black_standard));
                            rowLayout.setEnabled(true);
                            labelText.setEnabled(true);
                        }
                    }
                }
            }

            private void onParentalLevelUpdated(final RelativeLayout layout, final ChannelRating rating, boolean success, String message) {


                if (success) {

                    hideLoadingView(layout);
                    /**
                     * When the rating level has been updated, store it and refresh the list.
                     */

                    settingsUpdating = false;

                    // The level is adopted only after the server accepts it; a failure keeps the
                    // old level and the list unchanged. Example: choosing id 6 sets ratingLevel to
                    // 6, and the refresh then marks ids 8 and 10 Restricted.
                    ratingLevel = Integer.parseInt(rating.getRatingId());

                    ((BaseAdapter) ((ListView) findViewById(R.id.parentalControlsListView)).getAdapter()).notifyDataSetChanged();

                } else {

                    hideLoadingView(layout);
                    /**
                     * If the UserManager class cannot update the rating level then display an error dialog
                                    */

                    settingsUpdating = false;

                    // The message comes from a string resource, and the OK button has no listener,
                    // so it only dismisses the dialog.
                    new AlertDialog.Builder(ParentalControlsActivity.this)
                            .setMessage(getString(R.string.err_problem_making_changes))
                            .setNeutralButton(R.string.ok, null)
                            .create()
                            .show();
                }

            }

            private void onForgotPinClick(View view) {
                 showResetPinDialog();
            }

            private void onParentalControlToggled(final ToggleButton toggle, View v)
            {

                // Flags SCAManager for a reload, as a rating change does, before the new state is
                // sent.
                SCAManager.getInstance().reloadVideoDueToSettingsChange = true;

                final RelativeLayout layout = findViewById(R.id.loadingFlood);

                showLoadingView(layout, "Updating...");
                // The field is flipped before the request so that the new state is what gets sent.
                // The toggle is only re-checked from this field in the success callback; a failure
                // flips it back.
                parentalControlsEnabled = ! parentalControlsEnabled;

                // The reply goes to onParentalCheckUpdated together with the toggle of the tapped
                // row.
                UserManager.getInstance(ParentalControlsActivity.this).updateUserParentalCheck(parentalControlsEnabled, new UserManager.OnResponseReceivedListener() {
                    @Override
                    public void onResponseReceived(boolean success, String message) {

                        onParentalCheckUpdated(layout, toggle, success, message);
                    }
                });
            }

            private void onParentalCheckUpdated(RelativeLayout layout, ToggleButton toggle, boolean success, String message) {

                if (success) {


                        hideLoadingView(layout);

                        // The toggle is re-checked from the already flipped field. The refresh
                        // then shows or hides the disableRating view on every rating cell.
                        toggle.setChecked(parentalControlsEnabled);

                        settingsUpdating = false;


                        ((BaseAdapter) ((ListView) findViewById(R.id.parentalControlsListView)).getAdapter()).notifyDataSetChanged();



                } else {

                        hideLoadingView(layout);

                        settingsUpdating = false;
                        // Undoes the flip made before the request; the toggle was never changed,
                        // so it still shows the previous state.
                        parentalControlsEnabled = ! parentalControlsEnabled;


                    new AlertDialog.Builder(ParentalControlsActivity.this)
                            .setMessage("The request to update the parental controls could not reach the server.")
                            .setNeutralButton("OK", null)
                            .create()
                            .show();
                }

            }

            private void onChangePinClick(View view) {
                startChangePin();
            }


        };


        final ListView listView = findViewById(R.id.parentalControlsListView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                // Called on every scroll event; while locked it snaps the list back to its first
                // row, so the rating rows cannot be scrolled into reach before the PIN is entered.
                if (pinVerified==false)
                {
                    ((ListView)findViewById(R.id.parentalControlsListView)).setSelection(0);
                    /**
                     * If the pin is not verified return to the top of the list
                     */
                }
            }


        });
    }


    private void onTouchBlockerClick(View view) {
        if (pinVerified==false)
        {
            startPinEntry();
            /**
             * If Pin is not verified, then start PIN entry to verify that the pin is correct.
             */
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // The request code is not checked, so any child activity result of RESULT_OK counts as PIN
        // verification.
        if (resultCode == RESULT_OK){
            pinVerified=true;

            final View touchBlocker = findViewById(R.id.touchBlocker);
            // The blocker is made fully transparent and unclickable rather than removed, so
            // re-locking only has to restore its alpha and clickability.
            touchBlocker.setAlpha(0.0f);
            touchBlocker.setClickable(false);
            ListView listView = findViewById(R.id.parentalControlsListView);
            BaseAdapter adapter = ( (BaseAdapter) listView.getAdapter());
            // The refresh greys out the Forgot PIN row now that pinVerified is true.
            adapter.notifyDataSetChanged();
            /**
             * Show the unlocked image, since the user's Pin has been verified.
             */

            Log.d("Parent","onActivityResult"+pinVerified);
            // Reads customActionBar, which updateActionBar assigns from the support action bar's
            // custom view.
            ImageView searchImageView = customActionBar.findViewById(R.id.searchImage);
            searchImageView.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(this, getResources().getDrawable(R.drawable.unlock_sky)));;
            searchImageView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Holds the views of a programmatic settings row. rowLayout is the row view itself, so styling
     * it changes the whole row.
     */
    static class RatingViewHolder {

        TextView labelText;
        RelativeLayout rowLayout;
        TextView descText;
        ToggleButton toggle;
    }


    private void showResetPinDialog() {
        Log.d("Parent","In reset PIN");
        // Cancel just dismisses; only Reset PIN goes on to send the request.
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.reset_parental_pin_query))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset PIN",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onResetPinConfirmed(dialogInterface, i);
                    }
                })
                .create()
                .show();
    }

    private void onResetPinConfirmed(DialogInterface dialogInterface, int i) {

        // This is the same loadingFlood overlay that the rating and toggle updates use.
        final RelativeLayout layout = findViewById(R.id.loadingFlood);
        showLoadingView(layout, "Requesting...");


        UserManager.getInstance(this).resetParentalPIN(new UserManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(boolean success, String message) {
                onResetPinResult(layout, success, message);
            }
        });
    }


    private void onResetPinResult(RelativeLayout layout, boolean success, String message) {

        // Both outcomes hide the loading view before showing their dialog.
        if (success) {

            /**
             * When the reset request succeeds, hide the loading view and show the reset-pin AlertDialog.
             */
            hideLoadingView(layout);
            new AlertDialog.Builder(this)
                    .setMessage("A Reset PIN request has been sent to your email address. Follow the instructions to reset your PIN")
                    .setNeutralButton("OK", null)
                    .create()
                    .show();

        } else {

            hideLoadingView(layout);
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.pin_reset_request_error_msg))
                    .setNeutralButton("OK", null)
                    .create()
                    .show();
        }

        return;
    }

    private void startPinEntry() {
        Log.d("Parent","ENTER PIN called from: " );
        // PIN entry and Change PIN call the same push method; only the first two flags are
        // swapped.
        EnterParentalPinActivity.push(this, true,false, false);
    }

    private void startChangePin() {
        Log.d("Parent","Change PIN called from: " );
        EnterParentalPinActivity.push(this, false,true, false);
    }

    @Override
    public void updateActionBar() {
        // Reassigns the inherited customActionBar from the support action bar and stretches it to
        // the full bar height.
        customActionBar = getSupportActionBar().getCustomView();
        customActionBar.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        TextView titleTextView = customActionBar.findViewById(R.id.titleTextView);
        titleTextView.setText(getTitle());
        ImageView searchImageView = customActionBar.findViewById(R.id.searchImage);

        // The icon follows pinVerified: unlock when verified, lock otherwise.
        if (pinVerified)
        {
            searchImageView.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(this, getResources().getDrawable(R.drawable.unlock_sky)));;
        }

        else
        {
            searchImageView.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(this, getResources().getDrawable(R.drawable.lock_sky)));;

        }
        searchImageView.setVisibility(View.VISIBLE);
        // Listeners are reattached on every call and replace the earlier ones, so each tap handler
        // runs once.
        InstrumentationCallbacks.setOnClickListenerCalled(searchImageView,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLockIconClick(searchImageView, v);
            }
        });

        ImageView backArrowImageView = customActionBar.findViewById(R.id.backArrowImage);
        backArrowImageView.setImageDrawable(Utils.colorBackArrow(this));
        InstrumentationCallbacks.setOnClickListenerCalled(backArrowImageView,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackArrowClicked(v);
            }
        });
    }

    private void onLockIconClick(ImageView searchImageView, View view) {
        // Ignored while a rating update is pending, the same guard used by rating selection.
        if (settingsUpdating == false) {
            if (pinVerified ) {
                // Re-locking makes the blocker opaque and clickable again, and the refresh makes
                // the Forgot PIN row usable again.
                pinVerified = false;
                final View touchBlocker = findViewById(R.id.touchBlocker);
                touchBlocker.setAlpha(1.0f);
                touchBlocker.setClickable(true);

                Log.d("Parent", "Pin verified: updateActionBar " );
                ListView listView = findViewById(R.id.parentalControlsListView);
                final BaseAdapter adapter = ((BaseAdapter) listView.getAdapter());
                adapter.notifyDataSetChanged();
                // Setting the same adapter again makes ListView rebuild its rows, and
                // setSelection(0) returns to the first row.
                listView.setAdapter(adapter);
                listView.setSelection(0);

                /**
                 * Changes unlocked image to lock and restores the touchBlocker
                 */
                searchImageView.setImageDrawable(TintedImageView.tintDrawableWithCurrentTintColor(searchImageView.getContext(), getResources().getDrawable(R.drawable.lock_sky)));

            } else {
                // While locked, the icon acts like the touch blocker and asks for the PIN.
                startPinEntry();
            }
        }
    }

    /**
     * The custom back arrow behaves like the system back button.
     */
    private void onBackArrowClicked(View view) {
        onBackPressed();
    }
}
