// Stand-in for the Virtuoso download SDK's PushMessageHandler: hands the backplane's push
// messages to the download service.
package com.briridor.virtuososdk.client.subscriptions;

import android.content.Context;

import java.util.Map;

public class PushMessageHandler {
    private final Context context;

    public PushMessageHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void onMessageReceived(String from, Map<String, String> data) {
    }
}
