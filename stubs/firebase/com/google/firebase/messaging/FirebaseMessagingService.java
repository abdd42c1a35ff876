/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. Without Google Play services
 * and Google's FCM servers no push or new token arrives here; whoever stands in for FCM hands them
 * to a subclass through onNewToken and onMessageReceived, as FCM would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
