// Stand-in for Google Mobile Ads SDK 19.x (com.google.android.gms:play-services-ads), which no registry here serves.
package com.google.android.gms.ads;

public final class VideoOptions {
    private boolean startMuted;

    public static final class Builder {
        private final VideoOptions options = new VideoOptions();

        public Builder setStartMuted(boolean muted) { options.startMuted = muted; return this; }

        public VideoOptions build() { return options; }
    }
}
