/*
 * Sends named analytics events to Firebase Analytics, with the event bundle built either by the
 * caller or by a filler function applied to a fresh Bundle. Any exception from logging goes to the
 * crash reporter instead of reaching the caller.
 */
package app.gdpr;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.main.AppBase;
import app.main.CrashReporter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EventLogger {

	public static final EventLogger instance = new EventLogger();
	public static final EventLogger INSTANCE = instance;
	
	private EventLogger() {}
	
	public static void logEventDefault(EventLogger eventLogger, String str, Bundle bundle, int i, Object obj) {
		
		// Mask value 2 means the bundle argument was omitted, so it falls back to null; obj is not
		// read.
		if ((i & 2) != 0) {
			bundle = null;
		}
		
		eventLogger.logEvent(str, bundle);
	}
	
	public final void logEvent(String str, Bundle bundle) {
		CrashReporter reporter = CrashReporter.instance;
		try {
			FirebaseAnalytics.getInstance(AppBase.Companion.getApp()).logEvent(str, bundle);
		} catch (Exception e) {
			reporter.reportException(e);
		}
	}
	
	public final void logEventWith(String str, Function1<? super Bundle, Unit> bundleFiller) {
		Bundle bundle = new Bundle();
		bundleFiller.invoke(bundle);
		logEvent(str, bundle);
	}

}
