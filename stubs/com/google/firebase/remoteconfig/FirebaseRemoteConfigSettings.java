// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry here serves.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private boolean developerModeEnabled;

    public static class Builder {
        private final FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings();

        public Builder setDeveloperModeEnabled(boolean enabled) {
            settings.developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() { return settings; }
    }
}
