// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: FCM needs Google Play services
// and Google's servers, which cannot be had here. The host delivers messages and tokens by calling
// onMessageReceived and onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
