// Stand-in for the AppDynamics byte-code hooks (com.appdynamics.eumagent.runtime.InstrumentationCallbacks). Each
// *Called hook stands where the plain call stood, so it makes that call; the network hooks only observe.
package com.appdynamics.eumagent.runtime;

import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public final class InstrumentationCallbacks {

    private InstrumentationCallbacks() {
    }

    /** Stands for {@code view.setOnClickListener(listener)}. */
    public static void setOnClickListenerCalled(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    /** Stands for {@code adapterView.setOnItemClickListener(listener)}. */
    public static void setOnItemClickListenerCalled(AdapterView<?> adapterView, AdapterView.OnItemClickListener listener) {
        adapterView.setOnItemClickListener(listener);
    }

    /** Called just before the caller's own {@code webView.loadUrl(...)}: the page load is left to that call. */
    public static void loadUrlCalled(WebView webView) {
    }

    /** Stands for {@code connection.getInputStream()}. */
    public static InputStream getInputStream(URLConnection connection) throws IOException {
        return connection.getInputStream();
    }

    public static void requestAboutToBeSent(URLConnection connection) {
    }

    public static void requestSent(URLConnection connection) {
    }

    public static void requestHarvestable(URLConnection connection) {
    }

    public static void networkError(URLConnection connection, Exception error) {
    }
}
