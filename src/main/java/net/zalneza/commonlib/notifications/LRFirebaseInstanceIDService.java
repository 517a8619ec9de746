/*
 * Reacts to Firebase instance-ID token refreshes by fetching the new token, throwing
 * NullPointerException if none is available, logging it under the class's simple name, and then
 * passing it to sendRegistrationToServer.
 */
package net.zalneza.commonlib.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import net.zalneza.commonlib.LogUtil;

public final class LRFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String tag = LRFirebaseInstanceIDService.class.getSimpleName();

    /**
     * Companion's only job is to expose the class-name log tag; it is built through the marker
     * constructor, which delegates to the private one.
     */
    public static final Companion companion = new Companion(
        null);

    public static final class Companion {

        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {

            this();

        }

        private final String getTag() {

            return tag;

        }

    }

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (refreshedToken == null) {
            Intrinsics.throwNpe();
        }

        LogUtil.log(companion.getTag(), "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);

    }

    private final void sendRegistrationToServer(String token) {

    }

}
