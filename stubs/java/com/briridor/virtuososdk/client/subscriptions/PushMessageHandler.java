// Stand-in for the Virtuoso download SDK's PushMessageHandler: hands the backplane's push
// messages (their data, e.g. virtuoso_command=remote_wipe) to the download service.
package com.briridor.virtuososdk.client.subscriptions;

import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.Map;

public class PushMessageHandler {
    private final Context context;

    public PushMessageHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void onMessageReceived(String from, Map<String, String> data) {
        Intent intent = new Intent(context, VirtuosoService.class)
                .setAction(CommonUtil.getAuthority(context) + VirtuosoService.PUSH_MESSAGE);
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        intent.putExtra("push_sender", from);
        context.startService(intent);
    }
}
