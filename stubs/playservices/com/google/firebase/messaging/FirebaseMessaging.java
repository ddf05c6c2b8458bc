// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: FCM needs Google Play services and
// Google's servers, which cannot be had here. The token is made once for this install of the
// stand-in (one process) instead of being issued by Google.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(token, null);
    }
}
