/*
 * Asks for a four-digit parental PIN and either checks it against the stored PIN or sets a new one
 * by entering it and then confirming it. The intent extras set by push or
 * getParentalPinActivityIntentWithEvent pick the mode in onCreate, but a stored PIN that is null
 * or shorter than four characters always forces the set-new-PIN mode. In checking mode, wrong
 * entries are counted and updateLockState uses a lock time saved in shared preferences to block
 * entry. A correct PIN sets RESULT_OK with the incoming event and finishes, and finish passes the
 * outcome to the static callback registered by the five-argument push. In change mode the
 * confirmed PIN is sent to UserManager, and the screen closes once the loading view reports "PIN
 * Changed".
 */
package nz.co.solrovik.skyconrad.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.model.Event;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.UICommons;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.auth.UserManager;

public class EnterParentalPinActivity extends SkyConradActivity {

    /**
     * Its text length drives the four indicator images. In change mode its tag holds the first
     * entry while the user confirms it.
     */
    private EditText pinField;
    /**
     * Counts global layout passes for the listener added in onStart. Resetting it there gives each
     * start a fresh count.
     */
    private int layoutPassCount;
    /**
     * Once true, further text changes only hide the keyboard, so the PIN is not compared again.
     */
    private boolean pinCorrect = false;
    /**
     * Written only by updateLockState. It is read after each check to decide whether to show the
     * locked screen.
     */
    private boolean accountLocked = false;
    /**
     * Lives only as long as this instance, so a new launch starts at zero. A lock time that is
     * still saved keeps entry blocked regardless.
     */
    private int incorrectPinCount = 0;

    /**
     * Static, so only one callback can be pending across all instances. The four-argument push and
     * getParentalPinActivityIntentWithEvent both clear it, and finish clears it after reading it.
     */
    private static ParentalPinResultRunnable resultRunnable = null;

    public static void push(final Activity activity, boolean enterPin, boolean changePin, boolean fromSettings, final ParentalPinResultRunnable resultRunnable) {
        // The four-argument push sets resultRunnable to null, so the assignment below must come
        // after it; in the other order the callback would be lost.
        push(activity, enterPin, changePin, fromSettings);
        EnterParentalPinActivity.resultRunnable = resultRunnable;
    }

    public static void push(final Activity activity, boolean enterPin, boolean changePin, boolean fromSettings) {
        resultRunnable = null;
        Intent enterParentalPinScreen = new Intent(activity, EnterParentalPinActivity.class);
        enterParentalPinScreen.putExtra("enterPin", enterPin);
        enterParentalPinScreen.putExtra("changePin", changePin);
        // The fromSettings value goes under the "fromProgram" key, which onCreate reads to choose
        // between the "This Program is Restricted" and "Enter PIN" titles.
        enterParentalPinScreen.putExtra("fromProgram", fromSettings);
        activity.startActivityForResult(enterParentalPinScreen, 0);
    }

    /**
     * Builds the intent without starting it. Example: with a stored PIN of "12", changePin becomes
     * true and enterPin false, so the screen asks for a new PIN. The event is put as a Parcelable
     * so that onPinCorrect can hand it back in the result.
     */
    public static Intent getParentalPinActivityIntentWithEvent(final Context context, Event event) {
        resultRunnable = null;
        Intent enterParentalPinScreen = new Intent(context, EnterParentalPinActivity.class);
        boolean changePin = false;
        if(UserManager.getInstance(context).getUserData().parentalPin == null || UserManager.getInstance(context).getUserData().parentalPin.length() < 4) {
            changePin = true;
        }
        enterParentalPinScreen.putExtra("enterPin", !changePin);
        enterParentalPinScreen.putExtra("changePin", changePin);
        enterParentalPinScreen.putExtra("fromProgram", true);
        enterParentalPinScreen.putExtra("event", (Parcelable) event);
        return enterParentalPinScreen;
    }

    /**
     * Creates a hierarchical 'Up' function for the "<" action button
     * @param item the MenuItem
     * @return true if this one time method was successfully consumed, and activity does
     * not further process it; false to process normally
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        layoutPassCount = 0;
        // Re-requests the soft keyboard on each early layout pass. The listener removes itself
        // once the count exceeds 2 but still shows the keyboard on that pass, so passes with
        // counts 0, 1, 2 and 3 each show it.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if(layoutPassCount>2)
                    mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                setKeyboardVisible(true);

                layoutPassCount++;
            }
        });
        setKeyboardVisible(true);
        setActionBarCustomView();

        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies the action bar, and with it the hidden back button, whenever window focus
        // changes.
        updateActionBar();
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // Runs after super.updateActionBar so that the base class cannot bring the back button
        // back.
        hideBackButton();
    }

    private View mainView;
    /**
     * 1 means the first entry of a new PIN, 2 means the confirmation, and 3 is set after the
     * server accepts the change.
     */
    private int pinStep = 1;
    /**
     * Mirrors the value last passed to setResult so that finish can report success to the
     * callback.
     */
    private int resultCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent data = getIntent();

        Log.d("Analytics", "Before Screen veiw event");
        SkyEPGApplication.getApplication().trackScreenView("PIN Entry Screen");
        final boolean enterPin = data.getBooleanExtra("enterPin", false);
        final boolean changePin = data.getBooleanExtra("changePin", false);
        final boolean fromProgram = data.getBooleanExtra("fromProgram", false);

        setContentView(R.layout.activity_settings_enter_parental_pin);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mainView = findViewById(R.id.mainView);
        pinField = findViewById(R.id.pinField);
        final Typeface euclidRegular = SkyHelper.getEuclidFont(this);
        // Kept in a field because showLockedAccount applies it to the failure text later.
        typeface = SkyHelper.getGraphikFont(this);
        // Looks up the platform's action bar title view by resource name. The lookup can find
        // nothing, hence the null check.
        TextView actionBarTitle = findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
        if(actionBarTitle!=null)
            actionBarTitle.setPadding(30, 0, 0, 0);

        // Read once here to pick the mode; checking mode reads it again on each keystroke.
        String parentalPinStr = UserManager.getInstance(getApplication()).getUserData().parentalPin;
        boolean _enabled = enterPin;
        boolean _changePin = changePin;
        Log.d("Parent", "in EnterParentalActivity:  enterPin: " + enterPin + "  " + changePin);
        if(parentalPinStr == null || parentalPinStr.length() < 4)
        {
            _enabled = false;
            _changePin = true;
        }

        final Button submitButton = findViewById(R.id.okayButton);
        submitButton.setTextColor(Color.WHITE);
        submitButton.setBackground(SkyHelper.getButtonTintBackground(this));
        submitButton.setTextSize(26);
        submitButton.setTypeface(euclidRegular);
        // Goes back without touching the result, so checking mode reports RESULT_CANCELED unless
        // the PIN was already accepted.
        submitButton.setOnClickListener(v -> onBackClicked(v));

        RelativeLayout failSplash = findViewById(R.id.failSplash);
        TextView failText = findViewById(R.id.failMessage);
        failText.setTypeface(typeface);
        failSplash.setVisibility(View.GONE);

        final Button resetButton = findViewById(R.id.resetPinButton);
        resetButton.setTextColor(Color.DKGRAY);
        resetButton.setBackground(SkyHelper.getButtonCustomBackground(this, Color.GRAY));
        resetButton.setTextSize(26);
        resetButton.setTypeface(euclidRegular);
        // Opens the confirmation dialog for an emailed PIN reset.
        resetButton.setOnClickListener(v -> onBackArrowClicked(v));

        // If neither flag is set and a valid PIN is stored, neither branch runs and no text
        // listener is attached.
        if(_enabled)
        {
            if(fromProgram)
                setTitle("This Program is Restricted");
            else
                setTitle("Enter PIN");

            updatePinIndicators(0);

            // Defaults to canceled, so leaving before a correct entry reports failure to both the
            // caller and the callback.
            setResult(RESULT_CANCELED);
            resultCode = RESULT_CANCELED;

            pinField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(pinCorrect || accountLocked) {
                        setKeyboardVisible(false);
                    }
                    else {
                        updatePinIndicators(pinField.getText().toString().length());

                        // Comparison waits until at least four characters are typed. Example: with
                        // "1234" stored, typing 1, 2, 3, 4 fills the indicators one by one, and
                        // the fourth keystroke calls onPinCorrect.
                        if(pinField.getText().toString().length()>=4)
                        {
                            // Cannot see a null PIN here, because onCreate only enters this branch
                            // when the stored PIN has at least four characters.
                            if(UserManager.getInstance(getApplication()).getUserData().parentalPin.equals(pinField.getText().toString())) {
                                Log.d("PIN:","**************  PIN Correct");
                                onPinCorrect();
                            }
                            else
                                onPinIncorrect();
                        }
                    }
                }
            });
            // Checked before any typing, so a lock saved during an earlier launch still applies
            // while it is fresh.
            updateLockState();
            if(accountLocked)
            {
                showLockedAccount();
                setKeyboardVisible(false);
            }
            else
            {
                setKeyboardVisible(true);
                pinField.requestFocus();
            }
        }
        else if (_changePin){
            setTitle("Enter New PIN");

            TextView pinActionPrompt = findViewById(R.id.enterPinText);
            pinActionPrompt.setText("Please enter your new PIN:");
            updatePinIndicators(0);

            pinField = findViewById(R.id.pinField);

            final TextWatcher textWatcher = new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (pinStep == 1) {
                        updatePinIndicators(pinField.getText().toString().length());
                        // Clearing the field below fires this watcher again while pinStep is still
                        // 1. It sees length 0, so it only empties the indicators, and then pinStep
                        // moves to 2.
                        if (pinField.getText().toString().length() == 4) {
                            pinField.setTag(pinField.getText().toString());

                            setTitle("Confirm PIN");

                            TextView pinActionPrompt = findViewById(R.id.enterPinText);
                            pinActionPrompt.setBackground(null);
                            pinActionPrompt.setTextColor(Color.BLACK);
                            pinActionPrompt.setText("Please confirm your new PIN:");
                            pinField.setText("");

                            pinStep = 2;
                        }
                    } else if (pinStep == 2) {
                        updatePinIndicators(pinField.getText().toString().length());
                        if (pinField.getText().toString().length() == 4) {
                            if (pinField.getText().toString().equals(pinField.getTag().toString())) {
                                //Done!
                                setKeyboardVisible(false);
                                setKeyboardVisible(false);

                                // Runs asynchronously. On success, the "PIN Changed" text later
                                // reaches onLoadingViewHidden, which closes the screen.
                                UserManager.getInstance(EnterParentalPinActivity.this).updateUserParentalPIN(pinField.getTag().toString(), (success, message) -> {
                                    if (success) {
                                        RelativeLayout loadingFlood = findViewById(R.id.loadingFlood);
                                        changeLoadingText(loadingFlood, "PIN Changed", true);
                                        // This mode never assigns resultCode, so a callback
                                        // registered through push receives false here as well.
                                        pinStep = 3;
                                        finish();
                                    }
                                    else {
                                        RelativeLayout loadingFlood = findViewById(R.id.loadingFlood);
                                        hideLoadingView(loadingFlood);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(EnterParentalPinActivity.this);
                                        builder.setMessage(getResources().getString(R.string.reset_parental_pin_error_msg)).setNeutralButton("OK", null).create().show();

                                        // Restarts entry from the first step. The setText("")
                                        // calls below fire the watcher at length 0 under step 1,
                                        // which only clears the indicators.
                                        pinStep = 1;

                                        TextView pinActionPrompt = findViewById(R.id.enterPinText);
                                        pinActionPrompt.setText("Please enter your new PIN:");

                                        setTitle("Change PIN");

                                        pinField.setText("");
                                        pinField.setTag("");
                                        updatePinIndicators(0);
                                    }
                                });

                                RelativeLayout loadingFlood = findViewById(R.id.loadingFlood);
                                // Shown right after the request is issued and hidden or changed by
                                // the callback above.
                                showLoadingView(loadingFlood, "Changing PIN...");
                            } else {
                                TextView pinActionPrompt = findViewById(R.id.enterPinText);
                                pinActionPrompt.setText(getResources().getString(R.string.parental_pin_not_match_msg));
                                pinActionPrompt.setBackgroundColor(Color.parseColor("#AD091C"));
                                pinActionPrompt.setTextColor(Color.WHITE);
                                pinStep = 1;
                                pinField.setText("");
                                pinField.setTag("");
                                updatePinIndicators(0);
                            }
                        }
                    }
                }
            };

            pinField.addTextChangedListener(textWatcher);
            pinField.requestFocus();
        }
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onBackArrowClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only the positive button starts the reset; Cancel dismisses the dialog and leaves
        // nothing changed.
        builder.setMessage(getResources().getString(R.string.reset_parental_pin_query)).setNegativeButton("Cancel", null).setPositiveButton(getResources().getString(R.string.reset_parental_pin_positive_action), (di, which) -> requestPinReset(di, which)).create().show();
    }

    private void requestPinReset(final DialogInterface di, int which) {
        RelativeLayout loadingFlood = findViewById(R.id.loadingFlood);
        showLoadingView(loadingFlood, "Requesting...");
        // The loading view is handed to the callback so that showResetResult can hide it whatever
        // the outcome.
        UserManager.getInstance(this).resetParentalPIN((success, message) -> showResetResult(loadingFlood, success, message));
    }

    /**
     * Both outcomes hide the loading view first and then explain the result in a dialog.
     */
    private void showResetResult(RelativeLayout loadingFlood, boolean success, String message){
        if (success) {
            hideLoadingView(loadingFlood);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("A Reset PIN request has been sent to your email address. Follow the instructions to reset your PIN").setNeutralButton("OK", null).create().show();
        } else {
            hideLoadingView(loadingFlood);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.err_problem_making_changes)).setNeutralButton("OK", null).create().show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setKeyboardVisible(Boolean visible) {
        UICommons.displaySoftKeyboard(this, pinField, visible);
    }

    /**
     * Fills the first pinLength indicators and empties the rest. Example: 2 fills images 1 and 2
     * and empties 3 and 4; 0 empties all; 4 or more fills all.
     */
    private void updatePinIndicators(int pinLength) {
        // Tinted anew on each call, so the images follow the current tint color.
        Drawable imageFill = TintedImageView.tintDrawableWithCurrentTintColor(this, getResources().getDrawable(R.drawable.pin_fill));
        Drawable imageUnfill = TintedImageView.tintDrawableWithCurrentTintColor(this, getResources().getDrawable(R.drawable.pin_unfill));
        ImageView pinImage1 = findViewById(R.id.pinImage1);
        ImageView pinImage2 = findViewById(R.id.pinImage2);
        ImageView pinImage3 = findViewById(R.id.pinImage3);
        ImageView pinImage4 = findViewById(R.id.pinImage4);
        if(pinLength > 0)
            pinImage1.setImageDrawable(imageFill);
        else
            pinImage1.setImageDrawable(imageUnfill);

        if(pinLength > 1)
            pinImage2.setImageDrawable(imageFill);
        else
            pinImage2.setImageDrawable(imageUnfill);

        if(pinLength > 2)
            pinImage3.setImageDrawable(imageFill);
        else
            pinImage3.setImageDrawable(imageUnfill);

        if(pinLength > 3)
            pinImage4.setImageDrawable(imageFill);
        else
            pinImage4.setImageDrawable(imageUnfill);

    }

    private void onPinCorrect() {
        TextView pinActionPrompt = findViewById(R.id.enterPinText);
        pinActionPrompt.setBackgroundColor(TintedImageView.getCurrentTintColor());
        pinActionPrompt.setTextSize(20);
        pinActionPrompt.setTextColor(Color.WHITE);
        pinActionPrompt.setText("PIN Correct");
        // Set before finish so that any later text change is ignored by the watcher.
        pinCorrect = true;
        Intent eventIntent = new Intent();
        // When launched through push there is no event extra, so the result carries a null event.
        eventIntent.putExtra("event", (Parcelable) (Event)getIntent().getExtras().getParcelable("event"));
        setResult(RESULT_OK, eventIntent);
        resultCode = RESULT_OK;
        finish();
    }

    private void onPinIncorrect() {
        // Example: the third wrong entry brings the count to 3, so updateLockState saves the
        // current time and the locked screen is shown.
        incorrectPinCount++;
        updateLockState();
        if(accountLocked)
        {
            showLockedAccount();
        }
        else {
            TextView pinActionPrompt = findViewById(R.id.enterPinText);
            pinActionPrompt.setText(getResources().getString(R.string.parental_pin_incorrect_msg));
            pinActionPrompt.setBackgroundColor(Color.parseColor("#AD091C"));
            pinActionPrompt.setTextSize(20);
            pinActionPrompt.setTextColor(Color.WHITE);
            // Fires the watcher at length 0, which empties the indicators without comparing
            // anything.
            pinField.setText("");
            pinCorrect = false;
        }
    }

    /**
     * With no saved lock, entry is locked only once the count reaches 3, and the current time is
     * then saved. A saved lock under ten minutes old locks entry whatever the count; an older one
     * is treated like no lock. Example: a lock saved five minutes earlier gives a duration of
     * 300000 ms, so entry stays locked.
     */
    private void updateLockState() {
        Calendar lockedDate = SettingSharedPrefData.loadParentalControlsIncorrectPinAccountLockedDate(this);
        if(lockedDate == null) {
            if (incorrectPinCount >= 3) {
                SettingSharedPrefData.saveParentalControlsIncorrectPinAccountLockedDate(this, Calendar.getInstance());
                accountLocked = true;
            } else
                accountLocked = false;
        }
        else {
            long now = Calendar.getInstance().getTimeInMillis();
            long dur = now - lockedDate.getTimeInMillis();
            // 10*60*1000 = 600000 ms, which is ten minutes.
            if(dur > (10*60*1000)) {
                if (incorrectPinCount >= 3) {
                    SettingSharedPrefData.saveParentalControlsIncorrectPinAccountLockedDate(this, Calendar.getInstance());
                    accountLocked = true;
                } else
                    accountLocked = false;
            }
            else
                accountLocked = true;
        }
    }

    @Override
    public void onLoadingViewHidden(String displayTextFinish) {
        // Must match the text passed to changeLoadingText in the change-PIN success path.
        if(displayTextFinish.equals("PIN Changed"))
            handler.post(() -> closeAfterPinChanged());
    }

    private void closeAfterPinChanged() {
        setKeyboardVisible(false);
        onBackPressed();
    }

    private Typeface typeface;
    /**
     * Disabling the field and removing its focus stops further input from reaching the PIN
     * watcher.
     */
    private void showLockedAccount() {
        RelativeLayout failSplash = findViewById(R.id.failSplash);
        TextView failText = findViewById(R.id.failMessage);
        failText.setTypeface(typeface);
        failSplash.setVisibility(View.VISIBLE);
        setTitle("Locked Account");

        pinField.setEnabled(false);
        pinField.setFocusable(false);

        TextView pinActionPrompt = findViewById(R.id.enterPinText);
        pinActionPrompt.setText("Incorrect PIN.");
        pinActionPrompt.setBackgroundColor(Color.parseColor("#AD091C"));
        pinActionPrompt.setTextSize(20);
        pinActionPrompt.setTextColor(Color.WHITE);
        setKeyboardVisible(false);
    }

    public interface ParentalPinResultRunnable {
        /**
         * Receives true only when resultCode was RESULT_OK at the time finish ran.
         */
        void run(boolean success);
    }

    @Override
    public void finish() {
        super.finish();

        // Runs on every call to finish(), after super.finish(). The static callback is cleared
        // before it runs, so it fires at most once per launch.
        ParentalPinResultRunnable runnable = resultRunnable;
        resultRunnable = null;
        if(runnable != null)
            runnable.run((resultCode == RESULT_OK));
    }
}
