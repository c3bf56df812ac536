/*
 * Shows the terms and conditions as HTML in a WebView, using the string cached in a static config
 * field or, when that is empty, fetching it over the network and then caching it in that field and
 * in a file. Callers open it through push, whose two flags set the behaviour: view-only hides the
 * accept and decline buttons, and the app-start flag presets a cancelled result. Accept returns
 * RESULT_OK and finishes. Decline finishes in the app-start flow; outside it, decline shows a
 * dialog whose Cancel opens the login screen.
 */
package nz.co.solrovik.skyconrad.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.activities.registration.LoginActivity;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.network.response.mpx.TermsResponse;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.FileUtils;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.VODUtils;
import nz.co.solrovik.vod.playervod.MPXRestModule;
import nz.co.solrovik.vod.playervod.VODMPXRestService;

public class TermsAndConditionsActivity extends SkyConradActivity {
    private RelativeLayout loadingLayout;
    private WebView termsWebView;

    /**
     * Starts for result with request code 0, so the caller can check RESULT_OK to learn that the
     * user accepted.
     */
    public static void push(Activity activity, boolean isViewOnly, boolean isAppFlow) {
        Intent intent = new Intent(activity, TermsAndConditionsActivity.class);
        intent.putExtra("isPartOfAppStartFlow", isAppFlow);
        intent.putExtra("isJustViewing", isViewOnly);
        activity.startActivityForResult(intent, 0);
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

        Intent starter = getIntent();
        // Both extras default to false, so an intent without them shows the buttons and presets no
        // result.
        boolean isAppFlow = starter.getBooleanExtra("isPartOfAppStartFlow", false);
        boolean viewOnly = starter.getBooleanExtra("isJustViewing", false);

        setContentView(R.layout.activity_settings_terms_and_conditions);
        loadingLayout = findViewById(R.id.terms_and_conditions_layout);
        setSupportActionBar((Toolbar)findViewById(R.id.action_bar));

        Log.d("Analytics", "Before Screen veiw event");
        SkyEPGApplication application = SkyEPGApplication.getApplication();
        application.trackScreenView("Terms & Conditions Screen");

        final Typeface euclidTypeface = SkyHelper.getEuclidFont(this);

        if (isAppFlow) {
            // The preset means back press, or a decline that only finishes, reports cancelled to
            // the caller; onAcceptClicked replaces it with RESULT_OK.
            setResult(RESULT_CANCELED);
        }

        // Accept/decline buttons are hidden when the terms are only being viewed
        RelativeLayout buttonContainer = findViewById(R.id.buttonContainer);
        if (viewOnly) {
            buttonContainer.setVisibility(View.GONE);
        } else {
            Button declineButton = findViewById(R.id.declineButton);
            declineButton.setBackground(SkyHelper.getButtonCustomBackground(this, Color.LTGRAY));
            declineButton.setTextColor(Color.GRAY);
            declineButton.setTextSize(24);
            declineButton.setTypeface(euclidTypeface);
            // The listener captures isAppFlow, because onDeclineClicked reads the flag again to
            // choose between finishing and showing the dialog.
            declineButton.setOnClickListener(v -> onDeclineClicked(isAppFlow, v));

            Button acceptButton = findViewById(R.id.acceptButton);
            acceptButton.setBackground(SkyHelper.getButtonTintBackground(this));
            acceptButton.setTextColor(Color.WHITE);
            acceptButton.setTextSize(24);
            acceptButton.setTypeface(euclidTypeface);
            acceptButton.setOnClickListener(this::onAcceptClicked);
        }

        // Looks up the platform's own action bar title by resource name; that view may not be
        // found, which is why the padding step below checks for null.
        TextView actionBarTitle =
                findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));

        String terms = SkyConfigManager.termsConditionsMessage;

        if (actionBarTitle != null) {
            actionBarTitle.setPadding(30, 0, 0, 0);
        }

        // Set up the terms WebView
        termsWebView = findViewById(R.id.tncContainer);
        WebSettings webSettings = termsWebView.getSettings();
        // JavaScript is turned on for the HTML that is loaded below.
        webSettings.setJavaScriptEnabled(true);

        // A null or empty cached string starts the network fetch. Otherwise the cached HTML is
        // rendered directly and no request is made.
        if (TextUtils.isEmpty(terms)) {
            loadTermsAndConditions();
        } else {
            termsWebView.loadData(terms,  "text/html", "UTF-8");
        }
    }

    private void onDeclineClicked(boolean isAppFlow, View v) {
        if (isAppFlow) {
            finish();
        } else {
            // Only Cancel has a handler, which leads to login. Ok has a null listener, so it just
            // closes the dialog and leaves the user on the terms.
            new AlertDialog.Builder(this)
                    .setMessage("You must accept the Terms & Conditions in order to complete the sign up process")
                    .setNegativeButton("Cancel", this::goBackToLogin)
                    .setPositiveButton("Ok", null)
                    .create()
                    .show();
        }
    }

    private void goBackToLogin(DialogInterface dialog, int which) {
        // This activity is not finished here; only the login screen is started, with a back-style
        // transition.
        LoginActivity.push(this, true, 0);
        overridePendingTransition(R.anim.anim_back_in, R.anim.anim_back_out);
    }

    private void onAcceptClicked(View v) {
        Log.d("RegisterUer", "IN SUCCESS");
        setResult(RESULT_OK);
        finish();
    }

    private void loadTermsAndConditions() {
        // The loading overlay stays up until onTermsLoaded or onTermsError hides it.
        showLoadingView(loadingLayout, getResources().getString(R.string.remote_record_requesting));

        VODMPXRestService restService = MPXRestModule.getRetrofit().create(VODMPXRestService.class);
        // retry(3) resubscribes after a failure up to three more times, so four attempts in all
        // before onTermsError runs. The request runs on the io scheduler, and results come back on
        // the main thread because both callbacks touch views.
        addUntilDestroy(
                restService
                        .requestTermsAndConditionsFromSky(
                                SkyConfigManager.termsConditionsLink,
                                VODUtils.getGenericHeaders(this))
                        .retry(3)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onTermsLoaded, this::onTermsError));
    }

    private void onTermsLoaded(TermsResponse response) throws Exception {
        String terms = response.getTerms();

        // Storing the text in the static field lets a later onCreate skip the fetch and render the
        // cached string straight away.
        SkyConfigManager.termsConditionsMessage = terms;

        // Save the latest Terms
        FileUtils.writeTermsAndConditions(getApplication(), terms);

        // Render the Terms
        termsWebView.loadData(terms,  "text/html", "UTF-8");

        hideLoadingView(loadingLayout);
    }

    /**
     * A failure only hides the overlay and logs the error. The WebView stays blank and the user
     * gets no message or retry.
     */
    private void onTermsError(Throwable throwable) throws Exception {
        hideLoadingView(loadingLayout);
        LogUtils.logException(throwable);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
    }
}
