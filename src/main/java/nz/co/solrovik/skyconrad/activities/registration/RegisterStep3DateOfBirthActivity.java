/*
 * Lets a user pick and confirm a date of birth during registration, then stores it and opens the
 * linking step. On create, loadDateOfBirth restores a saved date in millis or falls back to a
 * fixed default. The change-date button opens a DatePickerDialog whose listener passes the pick
 * through applyDate. The field calendar holds the accepted date, and year, month and dayOfMonth
 * mirror it for the label, the inline picker and the dialog. Next saves both millis and a
 * day-month-year string, while going back saves only the millis, which loadDateOfBirth reads on
 * the next visit.
 */
package nz.co.solrovik.skyconrad.activities.registration;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.RegistrationSharedPrefs;
import nz.co.solrovik.skyconrad.views.TintedImageView;

public class RegisterStep3DateOfBirthActivity extends SkyConradActivity {

    /**
     * Holds the accepted date; applyDate replaces the reference with the calendar it is given
     * rather than copying it.
     */
    private Calendar calendar = Calendar.getInstance();
    private TextView dateText;
    private DatePicker datePicker;
    /**
     * These mirror calendar's date with a zero-based month (January is 0) and feed the label, the
     * inline picker, the dialog and the Next string.
     */
    private int year;
    private int month;
    private int dayOfMonth;
    private MenuItem nextMenuItem;

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            // Midnight of the picked day, so picking today is not after the current moment and is
            // accepted.
            Calendar chooseDate = Calendar.getInstance();
            chooseDate.set(selectedYear,selectedMonth,selectedDay,0,0,0);
            // The field calendar changes only when this date is not in the future, and the fields
            // below follow it, so a rejected date is neither shown nor sent.
            applyDate(chooseDate);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            dateText.setText(new StringBuilder().append(dayOfMonth)
                    .append("-").append((month + 1)).append("-").append(year)
                    .append(" "));
            // Init with a null listener only moves the inline picker; edits made on it never reach
            // calendar.
            datePicker.init(year, month, dayOfMonth, null);
        }
    };

    /**
     * No extras are passed, so the screen's state comes only from RegistrationSharedPrefs.
     */
    public static void push(Context context) {
        Intent dateOfBirthIntent = new Intent(context, RegisterStep3DateOfBirthActivity.class);
        context.startActivity(dateOfBirthIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_menu, menu);
        // Treats the first item of register_menu as the Next action; enableNextMenuItem does
        // nothing while this is still null.
        nextMenuItem = menu.getItem(0);
        enableNextMenuItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_next) {
            Date dateOfBirth = calendar.getTime();
            // This formatted string is only logged; the stored string is rebuilt from the fields
            // below.
            SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
            String dateOfBirthString = format.format(dateOfBirth);
            Log.d("DateofBirth", dateOfBirthString);
            dateOfBirthString = ""+(month+1);
            String day = ""+dayOfMonth;
            // Month is zero-based, so month < 9 means a one-digit month number. For 5 March 1990
            // (month 2, day 5), the result is 05031990.
            if(month < 9)
            {
                dateOfBirthString = "0"+dateOfBirthString;
            }
            if(dayOfMonth< 10)
            {
                day = "0"+day;
            }

            // The year is appended as it stands, with no padding.
            dateOfBirthString = day+dateOfBirthString+year;

            Log.d("DateofBirth", dateOfBirthString);
            // The millis come from calendar and the string from the fields, which follow it.
            RegistrationSharedPrefs.setDateOfBirthInMillis(this, calendar.getTimeInMillis());
            RegistrationSharedPrefs.setDateOfBirthInString(this, dateOfBirthString);
            goToNextStep();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Saving the millis on back lets loadDateOfBirth restore the pick when this screen is
        // opened again.
        RegistrationSharedPrefs.setDateOfBirthInMillis(this, calendar.getTimeInMillis());
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        setActionBarCustomView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Refreshes the action bar each time window focus changes, such as when a dialog closes.
        updateActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_step3_date_of_birth);
        Log.d("Analytics","Before Screen veiw event");
        SkyEPGApplication.getApplication().trackScreenView("Register: Step 3 Screen");

        Toolbar appbar = findViewById(R.id.appbar);
        setSupportActionBar(appbar);

        Typeface euclidFont = SkyHelper.getEuclidFont(this);
        Typeface graphikFont = SkyHelper.getGraphikFont(this);

        TextView headerText = findViewById(R.id.headerText);
        headerText.setTypeface(graphikFont);

        TextView dateDetailText = findViewById(R.id.dateDetailText);
        dateDetailText.setTypeface(graphikFont);

        // This local only sets the font; the field dateText is assigned in loadDateOfBirth, which
        // must run before anything calls applyDate.
        TextView dateText = findViewById(R.id.text_date);
        dateText.setTypeface(graphikFont);

        TextView questionText = findViewById(R.id.questionText);
        questionText.setTypeface(euclidFont);
        questionText.setText("STEP 1 OF 2");

        // Fills year, month and dayOfMonth before the button can open the dialog built from them.
        loadDateOfBirth();
        setupChangeDateButton();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void loadDateOfBirth() {
        dateText = findViewById(R.id.text_date);
        datePicker = findViewById(R.id.date_picker);
        Calendar today = Calendar.getInstance();
        long dateOfBirthMillis = RegistrationSharedPrefs.getDateOfBirthInMillis(this);
        // -1 marks that no date has been saved yet.
        if (dateOfBirthMillis == -1) {
            // Calendar months are zero-based, so 9 is October; set leaves the current time of day
            // in place.
            today.set(1985, 9, 26);
            calendar.set(1985, 9, 26);
        } else {
            today.setTimeInMillis(dateOfBirthMillis);
            calendar.setTimeInMillis(dateOfBirthMillis);
        }

        // Shows the tick, or the future-date alert, for the loaded date; calendar was already set
        // above in both cases.
        applyDate(calendar);
        // Today holds the same date as calendar here, so the fields, label and picker all match
        // it.
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
        dateText.setText(new StringBuilder().append(dayOfMonth)
                .append("-").append((month + 1)).append("-").append(year)
                .append(" "));
        datePicker.init(year, month, dayOfMonth, null);
    }

    private void setupChangeDateButton() {
        Button changeDateButton = findViewById(R.id.changeDateButton);
        changeDateButton.setBackground(SkyHelper.getButtonTintBackground(this));
        changeDateButton.setTypeface(SkyHelper.getEuclidFont(this));
        InstrumentationCallbacks.setOnClickListenerCalled(changeDateButton, v -> onBackArrowClicked(v));
    }

    private void onBackArrowClicked(View view) {
        // 100 is the dialog id that onCreateDialog maps to the date picker.
        showDialog(100);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 100:
                // The dialog opens at the fields' date; Activity calls this only the first time id
                // 100 is shown and reuses that dialog afterwards.
                return new DatePickerDialog(this, dateSetListener, year, month, dayOfMonth);
        }
        // Any other id yields no dialog.
        return null;
    }

    private void enableNextMenuItem() {
        if(nextMenuItem != null) {
            nextMenuItem.setEnabled(true);
        }
    }

    private void applyDate(Calendar chooseDate) {

        Calendar today = Calendar.getInstance();
        // After compares down to the millisecond, so any moment later than now is rejected and
        // calendar keeps its previous date.
        if(chooseDate.after(today)){
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage("Date of Birth cannot be in the future.")
                    .setNeutralButton("OK",null)
                    .create();
            alertDialog.show();
            dateText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }else{
            // The tint is applied to a drawable marking the date as valid before it is placed at
            // the label's right edge.
            Drawable validation = getResources().getDrawable(R.drawable.validate_tick);
            validation = TintedImageView.tintDrawableWithCurrentTintColor(this,validation);
            dateText.setCompoundDrawablesWithIntrinsicBounds(null, null, validation, null);
            this.calendar = chooseDate;
        }
    }

    private void goToNextStep() {
        // Hands this activity to SkyMasterManager as its running context before the next step
        // starts.
        SkyMasterManager.getInstance(getApplication()).runningContext = this;
        RegisterStep4LinkingActivity.push(this);
    }
}
