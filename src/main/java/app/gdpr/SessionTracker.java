/*
 * Keeps the current session id and starts a new one at construction and when the app returns to
 * the foreground after at least 1,800,000 ms (30 minutes) in the background. Foreground and
 * background are detected by counting started minus stopped activities across the app; the time
 * the count dropped to zero is kept in backgroundedAt and cleared on return. Each new session gets
 * a fresh 16-character alphanumeric id and random value, and runs every registered callback.
 */
package app.gdpr;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.main.AppLogger;
import util.LogTags;
import util.RandomStrings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.random.Random;

import java.util.ArrayList;

public final class SessionTracker {

	public String sessionId;
	/**
	 * Null while in the foreground or before the first time the app goes to the background.
	 */
	public Long backgroundedAt;
	public double randomValue;
	public final ArrayList<Function0<Unit>> sessionStartCallbacks;
	
	public SessionTracker(Application app) {
		super();

		sessionId = "";
		
		sessionStartCallbacks = new ArrayList<Function0<Unit>>();

		// Runs before any callback can be registered, so callbacks added later fire only for later
		// sessions.
		newSession();

		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public int startedActivityCount;
			
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}
			
			public void onActivityStarted(Activity activity) {
				// Only the 0 to 1 transition counts as returning to the foreground; moving between
				// activities keeps the count above zero.
				if (startedActivityCount == 0) {
					final AppLogger logger = AppLogger.instance;
					logger.logTrace(LogTags.tagFor(this), "App went to foreground");
					
					if (backgroundedAt != null) {
						long elapsed = System.currentTimeMillis() - SessionTracker.getBackgroundedAt(SessionTracker.this);
						
						// Example: 2,000,000 ms away starts a new session; 1,000,000 ms keeps the
						// current one.
						if (elapsed >= 1800000L) {
							logger.logNotice(LogTags.tagFor(this),
									"App remained in background for too long (", elapsed, " >= ", 1800000, "), start new session");
							SessionTracker.startNewSession(SessionTracker.this);
						}
						// Cleared whether or not a new session started, so the next background
						// period is measured afresh.
						SessionTracker.setBackgroundedAt(SessionTracker.this, (Long) null);
					}
				}
				startedActivityCount++;
			}
			
			public void onActivityResumed(Activity activity) {
			}
			
			public void onActivityPaused(Activity activity) {
			}
			
			public void onActivityStopped(Activity activity) {
				startedActivityCount--;
				if (startedActivityCount == 0) {
					AppLogger.instance.logTrace(LogTags.tagFor(this), "App went to background");
					SessionTracker.setBackgroundedAt(SessionTracker.this, System.currentTimeMillis());
				}
			}
			
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
			
			public void onActivityDestroyed(Activity activity) {
			}
		});

	}
	
	public static final Long getBackgroundedAt(SessionTracker tracker) {
		return tracker.backgroundedAt;
	}
	
	public static final void startNewSession(SessionTracker tracker) {
		tracker.newSession();
	}
	
	public static final void setBackgroundedAt(SessionTracker tracker, Long time) {
		tracker.backgroundedAt = time;
	}
	
	public final void addSessionCallback(Function0<Unit> callback) {
		sessionStartCallbacks.add(callback);
	}

	public final String getSessionId() {
		return sessionId;
	}
	
	public final void newSession() {
		Random.Default rng = Random.Default;
		String sessionId = RandomStrings.randomString(rng, 16, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
		this.sessionId = sessionId;
		randomValue = rng.nextDouble();
		
		// Callbacks run synchronously in registration order, after the new id is set, so they can
		// read it.
		for (Object cbo : sessionStartCallbacks) {
			Function0 cb = ((Function0)cbo);
			cb.invoke();
		}
	}
}
