/*
 * Logs each incoming Firebase message: its sender, then its data map and notification body when
 * present; a non-empty data map also triggers handleShortLivedTask, which only logs completion.
 */
package net.zalneza.commonlib.notifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class LRFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.

        if (remoteMessage.getData().size() > 0) {

            // The data check and the notification check run independently, so a message that
            // carries both logs both.
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            handleShortLivedTask();

        }

        // Check if message contains a notification payload.

        if (remoteMessage.getNotification() != null) {

            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }

    }

    private void handleShortLivedTask() {

        Log.d("MyFirebaseMsgService", "Short lived task is done.");

    }

}
