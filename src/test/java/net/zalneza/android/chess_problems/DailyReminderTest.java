/*
 * Tests the daily reminder from end to end, using Robolectric's alarm and notification manager
 * shadows. Opening the game records the time and arms one alarm. The settings switch takes the
 * alarm away or arms it again. Firing the alarm shows the reminder only when the last-opened time
 * is before today, and every firing arms the next one. The scheduling test pins the trigger to
 * 18:30 and skips any day the app was opened. Each test starts from a fresh application, so "never
 * opened" and "enabled" are the defaults that the tests rely on.
 */
package net.zalneza.android.chess_problems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.SwitchPreferenceCompat;

import app.ads.AppHolder;
import app.ads.Product;
import app.browser.SettingsFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.zalneza.android.chess_problems.ui.GameActivity;
import net.zalneza.android.chess_problems.ui.SettingsActivity;
import net.zalneza.problemappslib.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The daily reminder: the settings switch, the alarm, the notification and where it leads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class DailyReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadows record every alarm that is set or cancelled, so the tests can count the armed
     * alarms and fire one by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void reminderSwitchInSettingsArmsOrTakesTheAlarmWhichShowsTheNotificationThatOpensTheMainScreen() throws Exception {
        // Opening the game records the time and arms the reminder.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, AppHolder.getInstance().createProductIntent(app, samplePack())).setup().get();
        // Exactly one alarm, because the reminder is on by default and opening the game arms it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(manager.getNotificationChannel("daily"));

        // The game's settings item, then the reminder switch: off leaves no alarm, on arms it again.
        game.getSupportFragmentManager().findFragmentById(R.id.game_fragment_container).onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // getNextStartedActivity removes the settings intent from the game's queue, and that
        // intent is used to build the settings screen.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        SwitchPreferenceCompat reminder = settings.findPreference(app.getString(R.string.pref_key_notification_enabled));
        assertTrue(reminder.isChecked());
        reminder.performClick();
        assertFalse(reminder.isChecked());
        // Turning the switch off cancels the alarm; it does not just skip the next notification.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        reminder.performClick();
        assertTrue(reminder.isChecked());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Turning it back on also asks for the notification permission, which the shadow records
        // as the last permission requested.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The app was last opened yesterday; the alarm goes off.
        DailyNotificationReceiver.Companion.saveLastOpenedTime(app, System.currentTimeMillis() - 24L * 3600 * 1000);
        // The last-opened time is set to a day ago so the receiver does not treat today as already
        // visited. Idling the main looper runs the receiver before the checks below.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(app.getString(R.string.daily_notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.daily_notification_message), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The next day's alarm is armed again.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // A tap opens the main screen.
        notification.contentIntent.send();
        // The shadow application records the start that the content intent triggers, so the
        // started component can be checked here.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void nextReminderIsTheNext1830NotOnADayTheAppWasOpened() {
        // now and tomorrow are taken before scheduling, so the later comparisons use one fixed
        // reference moment.
        long now = System.currentTimeMillis();
        Calendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DATE, 1);

        // Never opened: the first 18:30:00 after now.
        DailyNotificationReceiver.Companion.scheduleAlarm(app, false);
        // With no saved opening, the alarm is today's 18:30 if that is still ahead, or tomorrow's
        // otherwise. Either way it falls at most 24 hours after now.
        Calendar next = alarmTime();
        assertEquals(18, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
        assertEquals(0, next.get(Calendar.SECOND));
        assertTrue(next.getTimeInMillis() > now);
        assertTrue(next.getTimeInMillis() <= now + 24L * 3600 * 1000);

        // Opened today: tomorrow at 18:30, and so when today is skipped; each replaces the last.
        DailyNotificationReceiver.Companion.saveLastOpenedTime(app, now);
        DailyNotificationReceiver.Companion.scheduleAlarm(app, false);
        // Opening today moves the alarm to tomorrow's 18:30, because the reminder is never shown
        // on a day the app was already opened.
        assertTrue(DailyNotificationReceiver.Companion.isSameDay(alarmTime(), tomorrow));
        DailyNotificationReceiver.Companion.saveLastOpenedTime(app, 0L);
        // Passing true skips today even with an opening time of 0, so the alarm again falls
        // tomorrow.
        DailyNotificationReceiver.Companion.scheduleAlarm(app, true);
        assertTrue(DailyNotificationReceiver.Companion.isSameDay(alarmTime(), tomorrow));
        // Scheduling twice still leaves one alarm, because each call replaces the pending one.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmShowsTheReminderOnlyIfOpenedSinceTheLastOneButNotToday() {
        // One day before now, so it counts as opened on an earlier day than today.
        long yesterday = System.currentTimeMillis() - 24L * 3600 * 1000;

        // Opened today: nothing.
        DailyNotificationReceiver.Companion.saveLastOpenedTime(app, System.currentTimeMillis());
        fire();
        assertTrue(notifications.getAllNotifications().isEmpty());

        // Turned off: nothing, yet the next alarm is armed.
        DailyNotificationReceiver.Companion.saveLastOpenedTime(app, yesterday);
        DailyNotificationReceiver.Companion.setEnabled(app, false);
        fire();
        assertTrue(notifications.getAllNotifications().isEmpty());
        // When disabled, the receiver shows nothing but still arms the next day's alarm, so
        // turning the reminder back on needs no reschedule.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // On: one reminder, and no second one the same day.
        DailyNotificationReceiver.Companion.setEnabled(app, true);
        fire();
        assertEquals(1, notifications.getAllNotifications().size());
        // Clearing the shown notification first means the empty list after the second firing comes
        // from the receiver's once-a-day rule, not from the first notification still being there.
        manager.cancelAll();
        fire();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    /**
     * The first sample pack in catalog order, used to open the game screen. It fails the test if
     * the catalog has none.
     */
    private static Product samplePack() {
        for (Product product : AppHolder.getInstance().getCatalog().getProductList()) {
            if (product.isSample()) {
                return product;
            }
        }
        throw new AssertionError("no sample pack");
    }

    /**
     * Sends the receiver's explicit intent as the alarm would, then runs the main looper so the
     * receiver finishes before the caller checks the results.
     */
    private void fire() {
        app.sendBroadcast(new Intent(app, DailyNotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The trigger time of the next scheduled alarm, as a calendar in the default time zone, so
     * hour, minute and day can be read from it.
     */
    private Calendar alarmTime() {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        return calendar;
    }
}
