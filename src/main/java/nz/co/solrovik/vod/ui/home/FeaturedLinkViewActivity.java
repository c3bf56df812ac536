/*
 * Shows a single web page inside the app, under a toolbar whose title and URL come from the
 * launching intent's extras, and goes back when the toolbar's up arrow is tapped.
 */
package nz.co.solrovik.vod.ui.home;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import nz.co.solrovik.skyconrad.R;

public class FeaturedLinkViewActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_featured_view);

        Toolbar customToolbar = findViewById(R.id.embed_toolbar);
        setSupportActionBar(customToolbar);

        // These keys must match the extras HomeFragment puts when it starts this screen for a
        // featured link.
        String link_to_open = getIntent().getStringExtra("LINK_TO_OPEN");
        String title = getIntent().getStringExtra("LINK_TITLE");

        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.getSupportActionBar().setTitle(title);

        WebView webView = findViewById(R.id.webView);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView.getSettings().setJavaScriptEnabled(true);
        // The monitoring agent is told of the load immediately before loadUrl is issued.
        InstrumentationCallbacks.loadUrlCalled(webView);
        webView.loadUrl(link_to_open);
        webView.setHorizontalScrollBarEnabled(false);
    }


    // The up button simply goes back
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id)
        {
            case android.R.id. home:
                onBackPressed();
                break;
            default:
        }
        // True is returned for every item, so no menu selection is passed on to other handlers.
        return true;
    }
}
