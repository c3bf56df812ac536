package com.briridor.virtuososdk.service;

import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * A Runnable for handling device unregistration
 *
 */
class UnregistrationTask implements Runnable {
    final VirtuosoService service;
    final Bundle extras;

    UnregistrationTask(VirtuosoService aService, Bundle aExtras) {
        service = aService;
        extras = aExtras;
    }

    @Override
    public void run() {
        String packageName = extras.getString("com.briridor.virtuososdk.client.pckg");
        //if a remote wipe then the intent will have extras of BACKPLANE_REMOTE_WIPE.remote set to true.
        boolean isRemote = extras.getBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote");
        // Check if deregister failed here. If it has then raise the error locally.
        if (extras.getBoolean("did_fail", false)) {
            // If the error has come from a manual deregister then send it back.
            // remote wipe errors are not sent back.
            if (!isRemote) {
                CommonUtil.Broadcasts.sendBroadcast(service.authority + ".virtuoso.intent.action.DEVICE_UNREGISTRATION", extras, VirtuosoContentBox.ClientMessageReceiver.class);
            }
        } else {
            // Its ok to de-register now.
            // Delete the asset records from the database.
            service.assetManager.deleteAll();

            // Reset the backplane settings and record the authentication status.
            BackplaneSettings prefs = (BackplaneSettings) BackplaneSettings.getInstance(service.getApplicationContext(), packageName).reset();
            prefs.setAuthenticationStatus(isRemote ? -1 : -2).save();
            // Reset any stored settings from the server
            Settings.getInstance(service.getApplicationContext(), packageName).reset();
            // Reset cell quota used count
            new RegistryInstance(service.contentResolver, packageName).set("cell_quota_used", "0");

            if (isRemote) {
                CommonUtil.Broadcasts.sendBroadcast(service.authority + ".virtuoso.intent.action.REMOTE_KILL", VirtuosoContentBox.ClientMessageReceiver.class);
            } else {
                // Send the Unregistration back with the original bundle
                CommonUtil.Broadcasts.sendBroadcast(service.authority + ".virtuoso.intent.action.DEVICE_UNREGISTRATION", extras, VirtuosoContentBox.ClientMessageReceiver.class);
            }
        }
    }
};
