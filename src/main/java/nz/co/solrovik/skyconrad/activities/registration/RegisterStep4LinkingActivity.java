/*
 * Final registration step where the user enters a smart card number, or another identifier when
 * the use-smart-card flag in RegistrationSharedPrefs is off, and links it to an account. Each edit
 * revalidates the text through ValidationManager, which toggles a tick icon and the Next menu
 * item. Next, or the keyboard Done action, stores the text in RegistrationSharedPrefs and calls
 * linkSmartCard; OK on its success dialog logs out and signs in with the stored Sky credentials.
 * Every request is built from those preferences, so the field text must be saved before a request
 * is sent. A RESULT_OK activity result instead runs full registration and then signs in with the
 * registration credentials.
 */
package nz.co.solrovik.skyconrad.activities.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.managers.ValidationManager;
import nz.co.solrovik.skyconrad.model.ErrorMessageModels;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.UICommons;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.RegistrationSharedPrefs;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.auth.LoginManager;
import nz.co.solrovik.vod.auth.LoginRequestDataDTO;
import nz.co.solrovik.vod.auth.RegisterUserRequestDTO;
import nz.co.solrovik.vod.auth.UserManager;

public class RegisterStep4LinkingActivity extends SkyConradActivity implements NotificationCenter.NotificationCenterObserver {

    /**
     * Set in onCreate and reused later for the validation error text, so it is null until onCreate
     * has run.
     */
    private Typeface graphikFont;
    /**
     * Null until the options menu is created; updateNextButtonState returns early while it is
     * null.
     */
    private MenuItem nextMenuItem;

    /**
     * Starts this screen from any Context with a plain explicit intent that carries no extras.
     */
    public static void push(Context context){
        Intent intent = new Intent(context, RegisterStep4LinkingActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register_menu, menu);

        // The item is kept so later text edits can enable or disable it without looking it up
        // again.
        nextMenuItem = menu.findItem(R.id.action_next);
        SpannableString s = new SpannableString(nextMenuItem.getTitle().toString());
        // The span covers the whole title, from 0 to its length, so the full label is drawn in the
        // current tint colour.
        s.setSpan(new ForegroundColorSpan(TintedImageView.getCurrentTintColor()), 0, s.length(), 0);
        nextMenuItem.setTitle(s);

        // Runs here as well as in the text watcher, because the field may already hold a restored
        // value before the menu exists.
        updateNextButtonState();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Smartcard edit text field
        final EditText smartCardEditText = findViewById(R.id.smartCardField);

        //if edit text does not exist for some reason, bail.
        if(smartCardEditText == null){
            // Returning false here happens before the switch, so the home item is not handled
            // either when the field is missing.
            return false;
        }

        final String smartCardNumberFromView = smartCardEditText.getText().toString();

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_next:

                // Both branches store the field text; the store must come before linkSmartCard,
                // which reads the smart card back from preferences and not from the view.
                if(RegistrationSharedPrefs.getUseSmartCardNumber(this)){
                    RegistrationSharedPrefs.setSmartCard(this, smartCardNumberFromView);
                } else {
                    RegistrationSharedPrefs.setSmartCard(this, smartCardNumberFromView);
                }

                linkSmartCard();

                return true;

            //Back button clicked.
            case android.R.id.home:
                // Goes through the overridden onBackPressed so the typed value is saved before
                // leaving.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed(){

        // save smart card value to shared preferences.
        final EditText smartCardEditText = findViewById(R.id.smartCardField);
        String enteredString = smartCardEditText.getText().toString();
        // Saved so that onCreate can put the same text back in the field when the user returns to
        // this step.
        RegistrationSharedPrefs.setSmartCard(this, enteredString);
        super.onBackPressed();
    }



    @Override
    public void onStart(){
        super.onStart();

        setActionBarCustomView();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        // Refreshes the action bar each time the window gains or loses focus.
        updateActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The flag picks the layout; both layouts must contain every view id looked up below,
        // since most results are used without a null check.
        if (!RegistrationSharedPrefs.getUseSmartCardNumber(this)){
            setContentView(R.layout.activity_registration_step4_linking_voda);
        }else{
            setContentView(R.layout.activity_registration_step4_linking);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Log.d("Analytics", "Before Screen veiw event");
        // Reports the screen view to analytics each time the activity is created, including after
        // recreation.
        SkyEPGApplication.getApplication().trackScreenView("Register: Step 4 Screen");
        Typeface euclidFont = SkyHelper.getEuclidFont(this);
        graphikFont = SkyHelper.getGraphikFont(this);

        //set up the fonts for various widgets
        TextView headerTextView = this.findViewById(R.id.headerText);
        headerTextView.setTypeface(graphikFont);

        final TextView smartCardDescriptionTextView = this.findViewById(R.id.smartCardText);
        smartCardDescriptionTextView.setTypeface(graphikFont);

        final TextView skipTextView = this.findViewById(R.id.completeLaterText);

        TextView questionTextView = this.findViewById(R.id.questionText);
        questionTextView.setTypeface(euclidFont);
        questionTextView.setText("STEP 2 OF 2");

        //sets the previously entered smart card
        final EditText smartCardEditText = findViewById(R.id.smartCardField);
        smartCardEditText.setText(RegistrationSharedPrefs.getSmartCard(this));
        // Moves the cursor to the end of the restored text, for example to position 8 for an
        // eight-character number.
        smartCardEditText.setSelection(smartCardEditText.getText().toString().length());

        // The icon mode follows the same flag that chose the layout.
        if(RegistrationSharedPrefs.getUseSmartCardNumber(this)){
            this.updateSmartCardIcon();
        } else {
            this.updateSmartCardIconAlt();
        }

        //when text is changed in the smart card field.
        smartCardEditText.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                TextView errorTextView = findViewById(R.id.errorText);
                // Any edit hides an error left by a failed Done validation.
                errorTextView.setVisibility(View.INVISIBLE);

                if(RegistrationSharedPrefs.getUseSmartCardNumber(RegisterStep4LinkingActivity.this)){
                    updateSmartCardIcon();
                } else {
                    updateSmartCardIconAlt();
                }

                //update the next button here instead
                updateNextButtonState();
            }
        });

        // Handles the keyboard action button, so Done can link without using the menu.
        smartCardEditText.setOnEditorActionListener((v, actionId, event) -> onSmartCardEditorAction(v, actionId, event));

        //when complete later is pressed, fetch the online subscriptions and go to the VOD home screen
        InstrumentationCallbacks.setOnClickListenerCalled(skipTextView, (v) -> {onBackArrowClicked(v);});

        //Find loading view with this id and hide/show whenever you need.
        if(savedInstanceState != null && savedInstanceState.getBoolean("isRegistering")){
            RelativeLayout loadingFloodView = findViewById(R.id.loadingFlood);
            showLoadingView(loadingFloodView, "Registering...");
        }
    }


    private boolean onSmartCardEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE){
            final EditText smartCardEditText = findViewById(R.id.smartCardField);
            final String smartCardNumberFromView = smartCardEditText.getText().toString();

            final Object validations = ValidationManager.checkSmartCard(getApplicationContext(),
                    smartCardEditText.getText().toString());

            // Any result that is not a SmartCardError counts as passing here.
            if(!(validations instanceof ErrorMessageModels.SmartCardError)) {
                if(RegistrationSharedPrefs.getUseSmartCardNumber(RegisterStep4LinkingActivity.this)){
                    // In smart-card mode Done links only at 8 or more characters; shorter text is
                    // ignored with no message.
                    if(smartCardEditText.getText().toString().length() > 7){
                        if(RegistrationSharedPrefs.getUseSmartCardNumber(this)){
                            RegistrationSharedPrefs.setSmartCard(this, smartCardNumberFromView);
                        } else {
                            RegistrationSharedPrefs.setSmartCard(this, smartCardNumberFromView);
                        }
                        linkSmartCard();
                    }
                } else {
                    // In the other mode Done links at 5 or more characters, for example "12345"
                    // but not "1234".
                    if(smartCardEditText.getText().toString().length() > 4){
                        if(RegistrationSharedPrefs.getUseSmartCardNumber(this)){
                            RegistrationSharedPrefs.setSmartCard(this, smartCardNumberFromView);
                        } else {
                            RegistrationSharedPrefs.setSmartCard(this, smartCardNumberFromView);
                        }
                        linkSmartCard();
                    }
                }
            } else {
                ErrorMessageModels.SmartCardError error = (ErrorMessageModels.SmartCardError)validations;

                TextView errorTextView = findViewById(R.id.errorText);
                errorTextView.setTypeface(graphikFont);
                errorTextView.setVisibility(View.VISIBLE);
                // The message text comes from the error object returned by ValidationManager.
                errorTextView.setText(error.errorMessage);
            }

            // Returns false on both paths, so the action is never reported as consumed and the
            // keyboard's default handling still runs.
            return false;
        }

        return false;
    }

    private void onBackArrowClicked(View v) {
        // Fetches online subscriptions and opens the VOD home screen only on success; on failure
        // the user stays here with no feedback.
        LoginManager.getInstance(this).getOnlineSubs(this, new LoginManager.OnLoginPerformedListener() {
            @Override
            public void onLoginPerformed(boolean success, String errorMsg) {
                if (success) {
                    launchVODHomeScreen();
                }
            }

            @Override
            public void onUserDataReceived(boolean success) {

            }
        });
    }

    private void updateNextButtonState(){
        if(nextMenuItem == null){
            return;
        }

        final EditText smartCardEditText = findViewById(R.id.smartCardField);
        if(smartCardEditText == null){
            return;
        }

        Object validator = ValidationManager.checkSmartCard(getApplicationContext(),
                smartCardEditText.getText().toString());

        // True whenever the validator returns any Boolean, whatever its value; only a non-Boolean
        // result such as an error object disables Next.
        Object validated = (validator instanceof Boolean);

        if((Boolean)validated){
            if(RegistrationSharedPrefs.getUseSmartCardNumber(this)){
                // Smart-card mode enables Next at 6 or more characters, so a 6-character value
                // enables Next but pressing Done does nothing until 8.
                if(smartCardEditText.getText().toString().length() >= 6){
                    nextMenuItem.setEnabled(true);
                } else {
                    nextMenuItem.setEnabled(false);
                }
            } else {
                // The other mode enables Next at 5 or more characters, the same threshold that
                // Done uses.
                if(smartCardEditText.getText().toString().length() > 4){
                    nextMenuItem.setEnabled(true);
                } else {
                    nextMenuItem.setEnabled(false);
                }
            }
        } else {
            nextMenuItem.setEnabled(false);
        }
    }

    private void updateSmartCardIcon() {
        final EditText smartCardEditText = findViewById(R.id.smartCardField);


        Object validator = ValidationManager.checkSmartCard(getApplicationContext(),
                smartCardEditText.getText().toString());
        Object validated = (validator instanceof Boolean);
        if((Boolean)validated){
            // The tick is shown for a validator-accepted value of 4 to 9 characters inclusive, for
            // example 8 characters; 3 or 10 characters clear the icon.
            if(smartCardEditText.getText().toString().length() >= 4
                    && smartCardEditText.getText().toString().length() <= 9){
                smartCardEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, TintedImageView.tintDrawableWithCurrentTintColor(this, getResources().getDrawable(R.drawable.validate_tick)), null);
            } else {
                smartCardEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } else {
            smartCardEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Icon update for the other identifier mode; it applies the same Boolean check and 4 to 9
     * character window as updateSmartCardIcon.
     */
    private void updateSmartCardIconAlt() {
        final EditText smartCardEditText = findViewById(R.id.smartCardField);

        Object validator = ValidationManager.checkSmartCard(getApplicationContext(),
                smartCardEditText.getText().toString());
        Object validated = (validator instanceof Boolean);
        if((Boolean)validated){
            if(smartCardEditText.getText().toString().length() >= 4
                    && smartCardEditText.getText().toString().length() <= 9){
                smartCardEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, TintedImageView.tintDrawableWithCurrentTintColor(this, getResources().getDrawable(R.drawable.validate_tick)), null);
            } else {
                smartCardEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } else {
            smartCardEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Signs in with the username and password saved during registration, after the registration
     * dialog's OK on success.
     */
    private void loginAndFinishRegistration(){
        RelativeLayout loadingFloodView = findViewById(R.id.loadingFlood);

        //get username and password from registration shared preferences
        String usernameFromSharedPrefs = RegistrationSharedPrefs.getUserName(this);
        String passwordFromSharedPrefs = RegistrationSharedPrefs.getPassword(this);

        //get device ID
        String deviceID =  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        LoginRequestDataDTO requestData = new LoginRequestDataDTO();
        requestData.setUsername(usernameFromSharedPrefs);
        requestData.setPassword(passwordFromSharedPrefs);
        requestData.setDeviceID(deviceID);
        requestData.setDeviceDetails("test");
        requestData.setDeviceIP(Utils.getIPAddress(true));
        showLoadingView(loadingFloodView, "Signing In");
        LoginManager.getInstance(this).login(this,requestData, new LoginManager.OnLoginPerformedListener() {
            @Override
            public void onLoginPerformed(boolean success, String errorMsg) {
                // The overlay is hidden on both outcomes; on failure the user stays on this screen
                // with no message.
                hideLoadingView(loadingFloodView);
                if (success) {
                    // Registration data is cleared only after a successful login, so a failed
                    // attempt keeps the stored values for a retry.
                    RegistrationSharedPrefs.clearRegistrationData(RegisterStep4LinkingActivity.this);
                    finishAndOpenVODHome(RegisterStep4LinkingActivity.this);
                }
            }

            @Override
            public void onUserDataReceived(boolean success) {

            }
        });
    }

    /**
     * Runs after a successful link; it signs in with the email and password stored as Sky
     * credentials, not the registration ones.
     */
    private void loginWithSkyCredentials(){
        RelativeLayout loadingFloodView = findViewById(R.id.loadingFlood);

        //get email and password from the stored Sky credentials
        String usernameFromSharedPrefs = SkySharedPrefData.getEmail(this);
        String passwordFromSharedPrefs = SkySharedPrefData.getPassword(this);

        //get device ID
        String deviceID =  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Logs out the current user before the new login request is built and sent.
        UserManager.getInstance(this).userLogout();

        LoginRequestDataDTO requestData = new LoginRequestDataDTO();
        requestData.setUsername(usernameFromSharedPrefs);
        requestData.setPassword(passwordFromSharedPrefs);
        requestData.setDeviceID(deviceID);
        requestData.setDeviceDetails("test");
        requestData.setDeviceIP(Utils.getIPAddress(true));
        showLoadingView(loadingFloodView, "Signing In");
        LoginManager.getInstance(this).login(this,requestData, new LoginManager.OnLoginPerformedListener() {
            @Override
            public void onLoginPerformed(boolean isSuccess, String message) {
                if(isSuccess){
                    hideLoadingView(loadingFloodView);
                    RegistrationSharedPrefs.clearRegistrationData(RegisterStep4LinkingActivity.this);
                    finishAndOpenVODHome(RegisterStep4LinkingActivity.this);
                } else {
                    hideLoadingView(loadingFloodView);
                    // On a failed login the user is sent to the login screen rather than left on
                    // this step.
                    launchLoginScreen();
                }
            }

            @Override
            public void onUserDataReceived(boolean success) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK leads to registration; any other result code passes false, which does
        // nothing.
        if (resultCode == Activity.RESULT_OK){
            Log.d("RegisterUer","IN RESULT_OK of RegisterStep4LinkingActivity");
            handleActivityResult(true);
        } else {
            handleActivityResult(false);
        }
    }

    private void handleActivityResult(boolean isSkyCredentialFound) {
        if (isSkyCredentialFound) {
            registerUserAccount();
        }
    }

    /**
     * Builds the full registration request from the values saved in earlier steps, including the
     * smart card stored on this screen.
     */
    private void registerUserAccount(){
        UICommons.displaySoftKeyboard(this, (EditText)findViewById(R.id.smartCardField), true);
        RelativeLayout loadingFloodView = findViewById(R.id.loadingFlood);
        this.showLoadingView(loadingFloodView, "Registering...");

        String firstName = RegistrationSharedPrefs.getFirstName(this);
        String lastName = RegistrationSharedPrefs.getLastName(this);
        String dob = RegistrationSharedPrefs.getDateOfBirthInString(this);
        String emailToRegister = RegistrationSharedPrefs.getUserName(this);
        String passwordToRegister = RegistrationSharedPrefs.getPassword(this);
        String smartcardID = RegistrationSharedPrefs.getSmartCard(this);
        String reseller = RegistrationSharedPrefs.getResellerValue(this);

        RegisterUserRequestDTO registerUserRequestDTO = new RegisterUserRequestDTO();
        registerUserRequestDTO.setPassword(passwordToRegister);
        registerUserRequestDTO.setFirstName(firstName);
        registerUserRequestDTO.setLastName(lastName);
        registerUserRequestDTO.setCustomerType(reseller);
        registerUserRequestDTO.setEmail(emailToRegister);
        // Both the activate and send-email flags are always set to true here, as they are in
        // linkSmartCard.
        registerUserRequestDTO.setActivate(true);
        registerUserRequestDTO.setSendEmail(true);
        registerUserRequestDTO.setIdentifier(smartcardID);
        registerUserRequestDTO.setDateOfBirth(dob);
        UserManager.getInstance(this).register(registerUserRequestDTO, (isSuccess, message) -> {
            onRegisterResult(loadingFloodView, isSuccess, message);
        });
    }

    private void onRegisterResult(RelativeLayout loadingFloodView, boolean isSuccess, String message) {
        // Hiding the overlay before the dialog keeps it from covering the dialog on either
        // outcome.
        hideLoadingView(loadingFloodView);
        if (isSuccess) {
            hideLoadingView(loadingFloodView);
            showRegistrationResultDialog(true, "Registration completed successfully");
        } else {
            showRegistrationResultDialog(false, message);
        }
    }
    //Registration result dialog; OK signs in on success, opens the login screen otherwise
    private void showRegistrationResultDialog(boolean result, String payload){
        AlertDialog registrationAlertDialog = new AlertDialog.Builder(this)
                .setMessage(payload)
                .setCancelable(false)
                .setNeutralButton("OK", (dialog, which) -> {
                    onRegistrationDialogOk(result, dialog, which);
                })
                .create();

        registrationAlertDialog.show();

        Button bOk = registrationAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The button exists only after show(), so it is coloured after the dialog is displayed.
        bOk.setTextColor(TintedImageView.getCurrentTintColor());
    }

    private void onRegistrationDialogOk(boolean result, DialogInterface dialog, int which) {
        if(result){
            loginAndFinishRegistration();
        } else {
            launchLoginScreen();
        }
    }

    /**
     * Shows the link outcome; OK after a failure only closes the dialog, leaving the user here to
     * edit the number and retry.
     */
    private void showLinkResultDialog(boolean result, String payload){
        AlertDialog linkedAlertDialog = new AlertDialog.Builder(this)
                .setMessage(payload)
                .setCancelable(false)
                .setNeutralButton("OK", (dialog, which) -> {
                    onLinkDialogOk(result, dialog, which);
                })
                .create();

        linkedAlertDialog.show();

        Button bOk = linkedAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        bOk.setTextColor(TintedImageView.getCurrentTintColor());
    }

    private void onLinkDialogOk(boolean result, DialogInterface dialog, int which) {
        if(result){
            loginWithSkyCredentials();
        }
    }
    /**
     * The request carries only customer type, identifier, date of birth and the two flags; unlike
     * registerUserAccount it sends no name, email or password.
     */
    private void linkSmartCard(){
        UICommons.displaySoftKeyboard(this, (EditText)findViewById(R.id.smartCardField), true);
        final RelativeLayout loadingFloodView = findViewById(R.id.loadingFlood);
        this.showLoadingView(loadingFloodView, "Linking...");

        String dob = RegistrationSharedPrefs.getDateOfBirthInString(this);
        // Read from preferences, so each caller stores the field text first.
        String smartcardID = RegistrationSharedPrefs.getSmartCard(this);
        String reseller = RegistrationSharedPrefs.getResellerValue(this);

        RegisterUserRequestDTO registerUserRequestDTO = new RegisterUserRequestDTO();
        registerUserRequestDTO.setCustomerType(reseller);
        registerUserRequestDTO.setActivate(true);
        registerUserRequestDTO.setSendEmail(true);
        registerUserRequestDTO.setIdentifier(smartcardID);
        registerUserRequestDTO.setDateOfBirth(dob);
        UserManager.getInstance(this).linkUserToAccount(this, registerUserRequestDTO, (isSuccess, message) -> {
            onLinkResult(loadingFloodView, isSuccess, message);
        });
    }

    private void onLinkResult(RelativeLayout loadingFloodView, boolean isSuccess, String message) {
        // The overlay is cleared before either result dialog appears.
        hideLoadingView(loadingFloodView);
        if (isSuccess) {
            hideLoadingView(loadingFloodView);
            showLinkResultDialog(true, "Account successfully linked");
        }else{
            showLinkResultDialog(false, message);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Always stores false, so a recreated activity does not reopen the registering overlay
        // from this value.
        outState.putBoolean("isRegistering", false);
    }
}
