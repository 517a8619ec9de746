/*
 * Checks that a push message and a token refresh, each sent as the intent Firebase would deliver,
 * resolve through the manifest to the expected service and are logged. serviceFor requires the
 * package manager to find exactly one service for each action and returns that class. The test
 * then builds the service with Robolectric, starts it with the intent, and reads its debug lines
 * from ShadowLog. The message's "from", data and notification body each appear as a separate log
 * line.
 */
package net.zalneza.android.chess_problems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import net.zalneza.commonlib.notifications.LRFirebaseInstanceIDService;
import net.zalneza.commonlib.notifications.LRFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push messages and token refreshes reach the manifest's Firebase services. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messageAndNewTokenReachTheManifestServices() {
        // Keys starting with gcm. and the "from" key are not part of a RemoteMessage's data, so
        // the payload logged below contains only level.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("from", "/topics/daily").putExtra("level", "2").putExtra("gcm.notification.body", "New problems");
        // startCommand(0, 1) passes no flags and start id 1, as a single start request from the
        // system would.
        Robolectric.buildService(serviceFor(message, LRFirebaseMessagingService.class), message).create().startCommand(0, 1);
        List<String> logged = logged("MyFirebaseMsgService");
        assertTrue(logged.contains("From: /topics/daily"));
        assertTrue(logged.contains("Message data payload: {level=2}"));
        assertTrue(logged.contains("Message Notification Body: New problems"));

        Intent token = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        Robolectric.buildService(serviceFor(token, LRFirebaseInstanceIDService.class), token).create().startCommand(0, 1);
        // The expected line is built from the token FirebaseInstanceId returns in this run, so the
        // test does not depend on a fixed token.
        assertTrue(logged("LRFirebaseInstanceIDService").contains("Refreshed token: " + FirebaseInstanceId.getInstance().getToken()));
    }

    // The service the manifest names for the intent's action.
    private <T> Class<T> serviceFor(Intent intent, Class<T> expected) {
        // Flag 0 means the lookup sees only services the manifest declares for this action and
        // package.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        assertEquals(1, found.size());
        assertEquals(expected.getName(), found.get(0).serviceInfo.name);
        return expected;
    }

    /**
     * Debug-level messages logged under tag, in the order they were logged; other levels are left
     * out.
     */
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == Log.DEBUG) {
                messages.add(item.msg);
            }
        }
        return messages;
    }
}
