// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging); no push server reaches
// this machine, so messages come only from a MESSAGING_EVENT intent sent on the device (onStartCommand).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    // A MESSAGING_EVENT intent carries the message as its extras, as the SDK delivers it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras() != null ? intent.getExtras() : new android.os.Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
