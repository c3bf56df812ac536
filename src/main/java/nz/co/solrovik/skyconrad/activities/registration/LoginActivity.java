/*
 * Runs the email and password sign-in screen. onCreate inflates activity_login, sets the SkyHelper
 * fonts on the buttons, header and fields, and wires the click handlers; onConfigurationChanged
 * does the same again. A sign-in tap runs attemptSignIn, which checks the input and the network
 * before submitLogin sends a LoginRequestDataDTO through LoginManager. The login listener hides
 * the loading overlay, then either shows the returned message or opens
 * RegisterSelectResellerActivity, passing this activity so that screen can finish it. Back, the
 * action bar home item, the back arrow and an endRegistration intent all reach onBackPressed,
 * which ends the whole process.
 */
package nz.co.solrovik.skyconrad.activities.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.managers.SkyMasterManager;
import nz.co.solrovik.skyconrad.managers.ValidationManager;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.ConnectionStateMonitorKt;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.UICommons;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.sharedPrefs.RegistrationSharedPrefs;
import nz.co.solrovik.vod.auth.LoginManager;
import nz.co.solrovik.vod.auth.LoginRequestDataDTO;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends SkyConradActivity implements NotificationCenter.NotificationCenterObserver
{

    public static final int REQUEST_CODE_NONE = 0;


    /**
     * Starts the screen for a result from an activity, with endRegistration carried as an extra
     * and requestCode passed straight to startActivityForResult. If an existing instance receives
     * this intent through onNewIntent with true, it backs out and the app exits.
     */
    public static void push(Activity fromActivity, Boolean endRegistration, int requestCode) {
        Intent intent = new Intent(fromActivity, LoginActivity.class);
        intent.putExtra("endRegistration", endRegistration);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Variant for callers holding any Context. FLAG_ACTIVITY_NEW_TASK is required when the context
     * is not an activity, and CLEAR_TOP drops activities above an existing LoginActivity.
     */
    public static void push(Context c) {
        Intent intent = new Intent(c, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        c.startActivity(intent);
    }

    // UI references.
    private EditText emailEdit;
    private EditText passwordEdit;

    private RelativeLayout loadingLayout;

    /**
     * Loaded from SkyHelper each time the layout is built, and applied to the buttons, header and
     * fields of that layout.
     */
    private Typeface euclidFont;
    private Typeface graphikFont;
    private Typeface graphikBoldFont;
    /**
     * Hold the typed text while onConfigurationChanged calls setContentView, which replaces the
     * EditText views; the text is then copied into the new fields.
     */
    private String savedEmail = "";
    private String savedPassword = "";

    // Action bar custom view stuff
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed finishes this activity, finishAffinity finishes the activities below
        // it in the task that share its affinity, and System.exit(0) ends the process. Leaving
        // this screen by back therefore closes the app instead of returning to an earlier screen.
        super.onBackPressed();
        finishAffinity();
        System.exit(0);
    }

    @Override
    public void onNewIntent(Intent intent) {
       // Checked before super, so an incoming endRegistration flag exits at once. The default
       // false means intents from push(Context) never close the screen.
       if (intent.getBooleanExtra("endRegistration", false)) {
           onBackPressed();
       }
        super.onNewIntent(intent);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("LoginCrash", "onStart");
        // Installs the inherited custom action bar view before updateActionBar fills it;
        // updateActionBar does nothing while customActionBar is null.
        setActionBarCustomView();
        updateActionBar();
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d("LoginCrash", "onWindowFocusChanged");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Removes this activity as a NotificationCenter observer each time it stops.
        NotificationCenter.removeObserver(this);
    }

    /**
     * Rebuilds the screen in place. The typed email and password are saved first, then the layout
     * is inflated again and every view reference, font and listener is set up anew, because
     * setContentView discards the old views. Clicks here go to the onConfig handlers, which behave
     * like their onCreate counterparts.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        savedEmail = emailEdit.getText().toString();
        savedPassword = passwordEdit.getText().toString();
        setContentView(R.layout.activity_login);

        euclidFont = SkyHelper.getEuclidFont(this);
        graphikFont = SkyHelper.getGraphikFont(this);
        graphikBoldFont = SkyHelper.getGraphikBoldFont(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        loadingLayout = findViewById(R.id.loadingFlood);

        Button signInButton = findViewById(R.id.signInButton);
        signInButton.setBackground(SkyHelper.getButtonTintBackground(this));
        signInButton.setPadding(signInButton.getPaddingLeft(), (int) Utils.getCertainDPI(this, 20), signInButton.getPaddingRight(), signInButton.getPaddingBottom());
        signInButton.setTypeface(euclidFont);

        emailEdit = findViewById(R.id.emailField);


        passwordEdit = findViewById(R.id.passField);


        // Pressing "done" on the keyboard triggers the sign in button
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the done action triggers sign-in; returning false leaves the system's
                // default handling of the action in place. This listener is set only on this path,
                // not in onCreate.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    signInButton.performClick();
                }
                return false;
            }
        });

        // Runs after the new fields exist. Before the first configuration change, both saved
        // strings are empty.
        emailEdit.setText(savedEmail);
        passwordEdit.setText(savedPassword);

        InstrumentationCallbacks.setOnClickListenerCalled(signInButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfigSignInClicked(view);
            }
        });

        TextView headerText = findViewById(R.id.headerText);
        headerText.setTypeface(graphikFont);
        headerText.setText(Html.fromHtml("<b>Enter your SKY MY Account email and password to sign in to SKY GO</b>"));

        emailEdit.setTypeface(graphikFont);
        passwordEdit.setTypeface(graphikFont);

        TextView forgotPassword = findViewById(R.id.forgotPassword);
        forgotPassword.setTypeface(graphikBoldFont);

        InstrumentationCallbacks.setOnClickListenerCalled(forgotPassword, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfigForgotPasswordClicked(view);
            }
        });

        Button signUpButton = findViewById(R.id.signUpButton);
        signUpButton.setBackground(SkyHelper.getButtonTintBackground(this));
        signUpButton.setTypeface(euclidFont);

        InstrumentationCallbacks.setOnClickListenerCalled(signUpButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfigSignUpClicked(view);
            }
        });
    }

    private void onConfigSignInClicked(View v) {
        attemptSignIn();
    }

    private void onConfigForgotPasswordClicked(View v) {
        SkyMasterManager.getInstance(getApplication()).userForgotPassword();
    }

    private void onConfigSignUpClicked(View v) {
        // Both registration flags are set to false before the web view opens, so sign-up starts
        // without the decoder-connect or special-promotions flow.
        RegistrationSharedPrefs.setIsConnectDecoder(LoginActivity.this, false);
        RegistrationSharedPrefs.setIsUsingSpecialPromotionsAlternateFlow(LoginActivity.this, false);
        openRegistrationWebView();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty email or password, then
     * email format, then connectivity. For example, any email with an empty password shows
     * login_empty_text, whatever the format result. Only when all three pass are the overlay shown
     * and submitLogin called.
     */
    private void attemptSignIn() {
        // A Boolean result means the email passed validation
        boolean emailIsValid = ValidationManager.checkEmail(getApplicationContext(), emailEdit.getText().toString()) instanceof Boolean;

        if(emailEdit.getText().toString().length() == 0 || passwordEdit.getText().toString().length() == 0) {
            showErrorDialog(getResources().getString(R.string.login_empty_text));
        } else if (!emailIsValid) {
            showErrorDialog(getResources().getString(R.string.login_email_format));
        } else {
            // With no network, only a plain dialog is shown and no overlay appears, so nothing
            // needs hiding afterwards.
            if (ConnectionStateMonitorKt.isNetworkAvailable(getApplicationContext())) {
                showLoadingView(loadingLayout, "Signing in...");
                submitLogin();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("You aren't connected to the internet.")
                        .setNeutralButton("OK", null)
                        .create().show();
            }
        }
    }

    /**
     * Builds the same views as onConfigurationChanged, but also styles notMemberText, tracks the
     * screen view and opens the keyboard on the email field. It sets no editor action listener on
     * the password field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("LoginCrash", "onCreate");
        setContentView(R.layout.activity_login);
        Log.d("Analytics", "Before Screen veiw event");
        SkyEPGApplication.getApplication().trackScreenView("Log In Screen");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        euclidFont = SkyHelper.getEuclidFont(this);
        graphikFont = SkyHelper.getGraphikFont(this);
        graphikBoldFont = SkyHelper.getGraphikBoldFont(this);

        loadingLayout = findViewById(R.id.loadingFlood);

        Button signInButton = findViewById(R.id.signInButton);
        signInButton.setBackground(SkyHelper.getButtonTintBackground(this));
        signInButton.setPadding(signInButton.getPaddingLeft(), (int) Utils.getCertainDPI(this, 20), signInButton.getPaddingRight(), signInButton.getPaddingBottom());
        signInButton.setTypeface(euclidFont);

        emailEdit = findViewById(R.id.emailField);


        passwordEdit = findViewById(R.id.passField);

        InstrumentationCallbacks.setOnClickListenerCalled(signInButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignInButtonClicked(view);
            }
        });

        TextView headerText = findViewById(R.id.headerText);
        headerText.setTypeface(graphikFont);
        headerText.setText(Html.fromHtml("<b>Enter your SKY MY Account email and password to sign in to SKY GO</b>"));

        emailEdit.setTypeface(graphikFont);
        passwordEdit.setTypeface(graphikFont);

        TextView notMemberText = findViewById(R.id.notMemberText);
        notMemberText.setTypeface(euclidFont);

        TextView forgotPassword = findViewById(R.id.forgotPassword);
        forgotPassword.setTypeface(graphikBoldFont);

        InstrumentationCallbacks.setOnClickListenerCalled(forgotPassword, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForgotPasswordButtonClicked(view);
            }
        });

        Button signUpButton = findViewById(R.id.signUpButton);
        signUpButton.setBackground(SkyHelper.getButtonTintBackground(this));
        signUpButton.setTypeface(euclidFont);

        InstrumentationCallbacks.setOnClickListenerCalled(signUpButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignUpButtonClicked(view);
            }
        });

        showKeyboard(emailEdit);

        // Shows the Signing in overlay again after recreation only when the saved state holds
        // isLoading true. Without saved state it stays hidden.
        boolean isLoading = false;
        if (savedInstanceState != null) {
            isLoading = savedInstanceState.getBoolean("isLoading");
        }
        if (isLoading) {
            showLoadingView(loadingLayout, "Signing in...");
        }
    }

    private void onSignInButtonClicked(View v) {
        attemptSignIn();
    }

    private void onForgotPasswordButtonClicked(View v) {
        SkyMasterManager.getInstance(getApplication()).userForgotPassword();
    }

    private void onSignUpButtonClicked(View v) {
        RegistrationSharedPrefs.setIsConnectDecoder(LoginActivity.this, false);
        RegistrationSharedPrefs.setIsUsingSpecialPromotionsAlternateFlow(LoginActivity.this, false);
        openRegistrationWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showKeyboard(EditText e) {
        UICommons.displaySoftKeyboard(this, e, true);
    }

    private void openRegistrationWebView() {
        Intent intent = new Intent(this, RegistrationWebViewActivity.class);
        startActivity(intent);
    }

    /**
     * The fields are looked up again by id from the current layout, so they are the same views
     * held in emailEdit and passwordEdit.
     */
    private void submitLogin() {

        try {

            final EditText etEmail = findViewById(R.id.emailField);
            final EditText etPassword = findViewById(R.id.passField);

            String email = etEmail.getText().toString();
            String password = etPassword.getText().toString();

            // ANDROID_ID is sent as the device ID, and the device IP comes from
            // Utils.getIPAddress(true).
            String androidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // Repeats the emptiness check from attemptSignIn; if either value is empty, nothing is
            // sent.
            if (!password.isEmpty() && !email.isEmpty()) {


                LoginRequestDataDTO requestDataDTO = new LoginRequestDataDTO();
                requestDataDTO.setUsername(email);
                requestDataDTO.setPassword(password);
                requestDataDTO.setDeviceID(androidDeviceId);
                requestDataDTO.setDeviceDetails("test");
                requestDataDTO.setDeviceIP(Utils.getIPAddress(true));

                // The listener is the only route back from LoginManager. onLoginPerformed reports
                // the result, and onUserDataReceived may first ask the user about linking a
                // decoder.
                LoginManager.getInstance(this).login(this, requestDataDTO, new LoginManager.OnLoginPerformedListener() {
                    @Override
                    public void onLoginPerformed(boolean success, final String message) {

                        // Hidden before branching, so the overlay shown by attemptSignIn is
                        // cleared on both success and failure.
                        hideLoadingView(loadingLayout);


                        if (success) {
                            goToResellerSelection(LoginActivity.this);
                        } else {
                            showErrorDialog(message);
                        }
                    }

                    @Override
                    public void onUserDataReceived(boolean shouldRecordData) {
                        Log.d("qqq", this.getClass().getName());

                        // Kept so the Cancel branch can hand this same listener to getOnlineSubs,
                        // which reports back through it.
                        final LoginManager.OnLoginPerformedListener listener = this;

                        // The dialog is not cancelable, so the user must choose. Ok goes straight
                        // to reseller selection, and Cancel loads online subscriptions instead.
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this)
                                .setCancelable(false)
                                .setTitle(getString(R.string.record_link_decoder_title))
                                .setMessage(getString(R.string.link_decoder_message))
                                .setPositiveButton("Ok", (di, clicked) -> onDecoderLinkConfirmed(di, clicked))
                                .setNegativeButton("Cancel", (di, clicked) -> loadOnlineSubs(listener, di, clicked));
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                    private void onDecoderLinkConfirmed (DialogInterface di, int clickedButton) {
                        goToResellerSelection(LoginActivity.this);
                    }

                    private void loadOnlineSubs (LoginManager.OnLoginPerformedListener listener, DialogInterface di, int clickedButton) {
                        LoginManager.getInstance(LoginActivity.this).getOnlineSubs(LoginActivity.this, listener);
                    }
                });



            }
        } catch (Exception e) {
            // Any exception while reading the fields or sending the request is printed and passed
            // to LogUtils instead of propagating.
            e.printStackTrace();
            LogUtils.logException(e);
        }


    }

    /**
     * Marks the decoder-connect flow in RegistrationSharedPrefs, then opens reseller selection. It
     * passes this activity so that screen can finish it when the user moves on or goes back.
     */
    private void goToResellerSelection(Context context) {
        RegistrationSharedPrefs.setIsConnectDecoder(context, true);
        RegisterSelectResellerActivity.push(context, LoginActivity.this);
    }

    /**
     * Used for validation errors and login failures alike; the single OK button only dismisses the
     * dialog.
     */
    private void showErrorDialog(String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.ok, (di, clicked) -> dismissDialog(di, clicked))
                .setMessage(message);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void dismissDialog(DialogInterface di, int clicked) {
        di.dismiss();
    }


    /**
     * Always writes false under isLoading, the key onCreate reads to decide whether to show the
     * Signing in overlay.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isLoading", false);
    }


    /**
     * Acts only when the inherited customActionBar exists. It stretches the bar to the parent
     * height and titles it with the activity title. The back arrow is tinted and wired to
     * onBackPressed but hidden with GONE.
     */
    @Override
    public void updateActionBar()
    {
        Log.d("LoginCrash", "updateActionBar");
        if (customActionBar != null)
        {
            customActionBar.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            Point size = new Point();
            Display d = getWindowManager().getDefaultDisplay();
            d.getSize(size);

            TextView titleTextView = customActionBar.findViewById(R.id.titleTextView);
            titleTextView.setText(getTitle());

            ImageView backArrowImage = customActionBar.findViewById(R.id.backArrowImage);
            backArrowImage.setImageDrawable(Utils.colorBackArrow(this));
            backArrowImage.setVisibility(View.GONE);
            InstrumentationCallbacks.setOnClickListenerCalled(backArrowImage, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackArrowClicked(view);
                }
            });

        }
    }

    private void onBackArrowClicked(View v) {
        onBackPressed();
    }
}
