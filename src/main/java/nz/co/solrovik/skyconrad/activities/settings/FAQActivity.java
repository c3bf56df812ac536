/*
 * Shows the FAQ page in a WebView: the remote FAQ URL from SkyConfigManager when a network is
 * available at creation, otherwise the bundled FAQs.html asset. Once the remote page is requested,
 * links open in the same view, and a load error replaces the page with the bundled asset. Every
 * loadUrl call is preceded by InstrumentationCallbacks.loadUrlCalled on the same view. push starts
 * the screen from any Context.
 */
package nz.co.solrovik.skyconrad.activities.settings;

import android.content.Context;
import android.content.Intent;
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
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.ConnectionStateMonitorKt;

public class FAQActivity extends SkyConradActivity
{
    public static void push(final Context from)
    {
        Intent faqScreen = new Intent(from, FAQActivity.class);
        from.startActivity(faqScreen);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        setActionBarCustomView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Reapplies the action bar whenever window focus changes.
        updateActionBar();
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_frequently_asked_questions);
        Log.d("Analytics", "Before Screen veiw event");
        SkyEPGApplication.getApplication().trackScreenView("FAQ Screen");
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        WebView webView = findViewById(R.id.faqContainer);
        webView.setHorizontalScrollBarEnabled(false);
        // The FAQ pages need JavaScript to run, whether they come from the remote URL or the
        // bundled asset.
        webView.getSettings().setJavaScriptEnabled(true);
        // Single-column layout, together with the disabled horizontal scrollbar, keeps content to
        // the screen width.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Connectivity is checked only here. A connection lost later is handled by the error
        // fallback below.
        if(ConnectionStateMonitorKt.isNetworkAvailable(this))
        {

            String rightnowUrl = SkyConfigManager.rightnowUrlFAQ;
            InstrumentationCallbacks.loadUrlCalled(webView);
            webView.loadUrl(rightnowUrl);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    InstrumentationCallbacks.loadUrlCalled(view);
                    // Loads the link in this same view instead of handing it to another app.
                    view.loadUrl(url);
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    InstrumentationCallbacks.loadUrlCalled(view);
                    // Any load error, including one for a followed link, swaps the page for the
                    // bundled copy.
                    view.loadUrl("file:///android_asset/FAQs.html");
                }
            });
        }
        else
        {
            InstrumentationCallbacks.loadUrlCalled(webView);
            webView.loadUrl("file:///android_asset/FAQs.html");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
}
