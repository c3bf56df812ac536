// Stand-in for Adobe media-core's CustomAdView (com.adobe.mediacore.CustomAdView): the web view of custom ads. This
// player inserts no ads, so it hands none out.
package com.adobe.mediacore;

import android.content.Context;
import android.webkit.WebView;

public class CustomAdView extends WebView {

    public CustomAdView(Context context) {
        super(context);
    }
}
