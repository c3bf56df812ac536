// Stand-in for Urban Airship's FCM service (com.urbanairship.push.fcm.AirshipFirebaseMessagingService): hands each
// Firebase message to the stand-in PushManager as an Airship push. The message may be null, as the app's subclass
// declares it.
package com.urbanairship.push.fcm;

import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

public class AirshipFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@Nullable RemoteMessage message) {
        if (message != null) {
            UAirship.shared().getPushManager().onPushReceived(new PushMessage(message.toIntent().getExtras()));
        }
    }
}
