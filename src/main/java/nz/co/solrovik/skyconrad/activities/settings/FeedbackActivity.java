/*
 * Shows a web feedback form in a WebView, built from the configured feedback URL template by
 * filling its (email), (fname) and (lname) placeholders. onCreate picks the values: from the
 * signed-in user's profile when ValidationManager.checkEmail returns a Boolean, otherwise from the
 * email passed by push plus fixed name values. Both push overloads start this screen. Links
 * followed inside the form load in the same WebView, and the toolbar home button acts as back.
 */
package nz.co.solrovik.skyconrad.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.managers.ValidationManager;
import nz.co.solrovik.skyconrad.model.UserDataModel;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.vod.auth.UserManager;

public class FeedbackActivity extends SkyConradActivity {

    // Start the activity
    public static void push(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    /**
     * Use this overload when the caller has an email to offer; onCreate reads it back under the
     * same "USER_EMAIL" key, but only in its fallback branch.
     */
    public static void push(Context context, String email) {
        Intent intent = new Intent(context, FeedbackActivity.class);

        // Pass the user email to the feedback screen as an extra.
        intent.putExtra("USER_EMAIL", email);

        context.startActivity(intent);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        this.setActionBarCustomView();
    }

    /**
     * Refreshes the action bar whenever the window gains or loses focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        updateActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's home arrow is routed through onBackPressed, so it behaves like the system
        // back key.
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Log.d("Analytics", "Before Screen veiw event");
        SkyEPGApplication.getApplication().trackScreenView("Feedback Screen");
        WebView feedbackContainer = findViewById(R.id.feedbackContainer);
        WebSettings webSettings = feedbackContainer.getSettings();
        // JavaScript is turned on so the web form can run its scripts.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        UserManager    userManager    = UserManager.getInstance(getApplication());
        UserDataModel  user = userManager.getUserData();
        String feedbackUrl = null;

        if (ValidationManager.checkEmail(getApplicationContext(), user.email) instanceof Boolean) {
            String temp = SkyConfigManager.rightnowUrlFeedback;
            if(user.email != null) {
                // The value is URL-encoded, which also leaves no '$' or '\' for replaceAll to read
                // as a group reference or escape.
                temp = temp.replaceAll("\\(email\\)", Uri.encode(user.email));
            } else {
                // A null profile field removes its placeholder, leaving that URL parameter empty.
                temp = temp.replaceAll("\\(email\\)", "");
            }
            if(user.givenName != null) {
                temp = temp.replaceAll("\\(fname\\)", Uri.encode(user.givenName));
            } else {
                temp = temp.replaceAll("\\(fname\\)", "");
            }
            if(user.familyName != null) {
                temp = temp.replaceAll("\\(lname\\)", Uri.encode(user.familyName));
            } else {
                temp = temp.replaceAll("\\(lname\\)", "");
            }
            feedbackUrl = temp;
        }else{
            // In this branch the email comes from the "USER_EMAIL" extra, and the name
            // placeholders always get "SKY" and "USER".
            String temp = SkyConfigManager.rightnowUrlFeedback;
            // Get user email from extra that we passed during launching of activity.
            temp = temp.replaceAll("\\(email\\)", getIntent().getStringExtra("USER_EMAIL"));
            temp = temp.replaceAll("\\(fname\\)", "SKY");
            temp = temp.replaceAll("\\(lname\\)", "USER");
            feedbackUrl = temp;
        }
        // Load followed links inside this web view.
        feedbackContainer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL ourselves keeps every followed link in this
                // WebView instead of handing it to another app.
                InstrumentationCallbacks.loadUrlCalled(view);
                view.loadUrl(url);
                return true;
            }
        });

        // The instrumentation hook is called just before each loadUrl, both here and in the link
        // handler.
        InstrumentationCallbacks.loadUrlCalled(feedbackContainer);
        feedbackContainer.loadUrl(feedbackUrl);
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public void onPause()
    {
        super.onPause();
    }
}
