// Stand-in for Google Mobile Ads SDK 19.x (com.google.android.gms:play-services-ads), which no registry here serves:
// only the class that keys the AdMob network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
