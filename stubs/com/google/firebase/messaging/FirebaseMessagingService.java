// Stand-in for Firebase Messaging's service base class (not the vendor's library): a plain
// Service. Nothing connects to a push server; the host (a test) calls onMessageReceived and
// onNewToken on the subclass directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}
}
