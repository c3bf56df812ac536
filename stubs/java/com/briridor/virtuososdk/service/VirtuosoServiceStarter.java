// Stand-in for the Virtuoso download SDK's VirtuosoServiceStarter: the app's subclass, declared in
// its manifest, gives the notification the download service shows while it runs in the
// foreground, and starts the service again after a reboot or an app update.
package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.Common;

public abstract class VirtuosoServiceStarter extends BroadcastReceiver {

    public abstract Notification getForegroundServiceNotification(Context context, Intent intent);

    /** Starts the download service again, e.g. after a reboot or an update of the app. */
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, VirtuosoService.class).setAction(Common.START_VIRTUOSO_SERVICE));
    }
}
