/*
 * Shows the web registration page in a full-screen WebView with JavaScript enabled, under a
 * toolbar whose up arrow acts as back.
 */
package nz.co.solrovik.skyconrad.activities.registration;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.VODUtils;

public class RegistrationWebViewActivity extends AppCompatActivity {

    /**
     * The URL comes from a static value in VODUtils, read when the activity instance is created.
     */
    private String registrationUrl = VODUtils.webRegistrationURL;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_web_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        WebView webView = findViewById(R.id.webView);

        String registrationURL = registrationUrl;
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, which onOptionsItemSelected maps to onBackPressed.
        actionBar.setDisplayHomeAsUpEnabled(true);


        webView.getSettings().setJavaScriptEnabled(true);

        // The instrumentation library is notified before the page load starts.
        InstrumentationCallbacks.loadUrlCalled(webView);
        webView.loadUrl(registrationURL);

        webView.setHorizontalScrollBarEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            //Back button clicked.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                // Every other menu item is reported as handled without any action being taken.
                return true;
        }
    }
}
