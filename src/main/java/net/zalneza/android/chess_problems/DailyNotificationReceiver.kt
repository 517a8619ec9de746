/*
 * Posts a daily reminder notification from an alarm, and keeps its state in private
 * SharedPreferences: an enabled flag, the last time the app was opened and the last time a
 * notification was sent. When the app opens, scheduleNotification records the time and arms the
 * alarm. The settings switch goes through updateSchedule. The alarm fires onReceive around 18:30
 * local time. onReceive posts only if the app was opened after the last notification but not
 * today, and nothing was sent today, then re-arms for the next day. Every schedule uses the same
 * PendingIntent, so at most one alarm is pending.
 */
package net.zalneza.android.chess_problems

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import app.main.AppLogger
import net.zalneza.problemappslib.ui.MainActivity
import java.util.Calendar
import java.util.GregorianCalendar

class DailyNotificationReceiver : BroadcastReceiver() {
    /**
     * Uses the default time zone, so the day checks below follow the device's local calendar.
     */
    private fun toCalendar(time: Long): Calendar {
        val calendar = GregorianCalendar()
        calendar.timeInMillis = time
        return calendar
    }

    /**
     * Posts on the "daily" channel, which must exist from Android O on; createChannel makes it. A
     * tap opens MainActivity with its declared parent stack.
     */
    private fun showNotification(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        val builder = NotificationCompat.Builder(context, "daily")
                .setSmallIcon(R.drawable.ic_daily_notification_icon)
                .setContentTitle(context.getString(R.string.daily_notification_title))
                .setContentText(context.getString(R.string.daily_notification_message))
                .setAutoCancel(true)
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(MainActivity::class.java)
        stackBuilder.addNextIntent(intent)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; targets from API 31 on must say it is immutable.
        val notificationIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(notificationIntent)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id means a new reminder replaces the old one, and cancelNotification can
        // remove it.
        manager.notify(NotificationId, builder.build())
    }

    override fun onReceive(context: Context, intent: Intent) {
        val preferences = openPrefs(context)
        val lastTimeOpened = readLastOpenedTime(preferences)
        val lastTimeSent = readLastSentTime(preferences)
        val enableNotifications = readEnabled(preferences)
        val now = GregorianCalendar()
        val lastTimeOpenedCalendar = toCalendar(lastTimeOpened)
        val lastTimeSentCalendar = toCalendar(lastTimeSent)
        // Example: opened yesterday at 10:00 and last sent two days ago gives true, not today, not
        // sent today, so it posts. If both times are still 0 (never opened), 0 > 0 is false and
        // nothing posts.
        val openedSinceLastSent = lastTimeOpened > lastTimeSent
        val lastTimeOpenedToday = isSameDay(lastTimeOpenedCalendar, now)
        val lastTimeSentToday = isSameDay(lastTimeSentCalendar, now)
        val canDisplayNotificationToday = openedSinceLastSent && !lastTimeOpenedToday && !lastTimeSentToday
        if (enableNotifications && canDisplayNotificationToday) {
            showNotification(context)
            // Recording the send blocks a second post the same day and requires another open
            // before the next one.
            writeLastSentTime(preferences, now.timeInMillis)
        } else {
            AppLogger.instance.logTrace(TAG, "Can't display notification today")
        }
        // The alarm is one-shot, so it is re-armed here whether or not anything was shown;
        // skipping today pushes it to tomorrow at 18:30.
        scheduleAlarm(context, true)
    }

    companion object {
        private val TAG = DailyNotificationReceiver::class.java.simpleName
        private const val NotificationId = 1
        /**
         * Shares the class name with TAG, which names the preferences file.
         */
        private val prefsName = DailyNotificationReceiver::class.java.simpleName
        /**
         * Only stores the flag. Arming or cancelling the alarm is left to updateSchedule.
         */
        fun setEnabled(context: Context, enabled: Boolean) {
            writeEnabled(openPrefs(context), enabled)
        }

        /**
         * Records when the app was opened and arms the next reminder.
         */
        fun scheduleNotification(context: Context, time: Long) {
            // Asks only when the context is an Activity; otherwise it goes on without asking.
            requestPermission(context)
            createChannel(context, context.getString(R.string.daily_notification_channel_name), context.getString(R.string.daily_notification_channel_description))
            // Must come before scheduleAlarm, which reads the open time to decide whether today's
            // slot is skipped.
            saveLastOpenedTime(context, time)
            scheduleAlarm(context, false)
        }

        /**
         * The settings switch: stores the choice, then arms the alarm or takes it away.
         */
        fun updateSchedule(context: Context, enabled: Boolean) {
            // Stored first, so that requestPermission reads the new value when it checks the flag.
            setEnabled(context, enabled)
            if (enabled) {
                requestPermission(context)
                createChannel(context, context.getString(R.string.daily_notification_channel_name), context.getString(R.string.daily_notification_channel_description))
                scheduleAlarm(context, false)
            } else {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Finds the pending alarm because alarmIntent builds an identical PendingIntent.
                am.cancel(alarmIntent(context))
            }
        }

        @TargetApi(Build.VERSION_CODES.O)
        fun createChannel(context: Context, name: CharSequence, description: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance posts without sound. Calling this again with the same id keeps
                // the existing channel and only updates its name and description.
                val channel = NotificationChannel("daily", name, NotificationManager.IMPORTANCE_LOW)
                channel.description = description
                val notificationManager = context.getSystemService(NotificationManager::class.java)
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Compares year and day-of-year, each in its own calendar's zone.
         */
        fun isSameDay(calendar1: Calendar, calendar2: Calendar): Boolean {
            return calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR] && calendar1[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR]
        }

        private fun openPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        }

        private fun readEnabled(preferences: SharedPreferences): Boolean {
            // Notifications count as enabled until they are switched off.
            return preferences.getBoolean("daily_notifications_enabled", true)
        }

        private fun readLastSentTime(preferences: SharedPreferences): Long {
            // 0 means no notification has been sent yet.
            return preferences.getLong("daily_notification_sent", 0L)
        }

        private fun readLastOpenedTime(preferences: SharedPreferences): Long {
            return preferences.getLong("app_last_time_opened", 0L)
        }

        private fun writeLastOpenedTime(preferences: SharedPreferences, time: Long) {
            preferences.edit().putLong("app_last_time_opened", time).apply()
        }

        private fun writeEnabled(preferences: SharedPreferences, enabled: Boolean) {
            preferences.edit().putBoolean("daily_notifications_enabled", enabled).apply()
        }

        private fun writeLastSentTime(preferences: SharedPreferences, time: Long) {
            preferences.edit().putLong("daily_notification_sent", time).apply()
        }

        fun cancelNotification(context: Context) {
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.cancel(NotificationId)
        }

        fun saveLastOpenedTime(context: Context, time: Long) {
            writeLastOpenedTime(openPrefs(context), time)
        }

        /**
         * Aims at today 18:30:00, with the current millisecond kept. It moves a day ahead when
         * told to skip, when the stored open time is today, or when 18:30 has passed. Example:
         * called at 20:00 with the last open yesterday gives tomorrow 18:30.
         */
        fun scheduleAlarm(context: Context, skipTodayNotification: Boolean) {
            val day = GregorianCalendar()
            day[Calendar.HOUR_OF_DAY] = 18
            day[Calendar.MINUTE] = 30
            day[Calendar.SECOND] = 0
            val lastTimeOpenedCalendar = GregorianCalendar()
            lastTimeOpenedCalendar.timeInMillis = readLastOpenedTime(openPrefs(context))
            if (skipTodayNotification || isSameDay(day, lastTimeOpenedCalendar) || day.timeInMillis < GregorianCalendar().timeInMillis) {
                day.add(Calendar.DATE, 1)
            }
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = alarmIntent(context)
            // RTC does not wake the device; the alarm is delivered at the next wake after the
            // time, and may be batched rather than exact.
            am[AlarmManager.RTC, day.timeInMillis] = intent
        }

        // From API 33 on, an app that targets it shows notifications only once the user allows them.
        private fun requestPermission(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context is Activity && readEnabled(openPrefs(context))
                    && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request code 0; any result goes to the Activity's own permission callback.
                ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
            }
        }

        // The same request code and intent each time, so a new schedule replaces the pending
        // alarm rather than adding one, and cancel finds it.
        private fun alarmIntent(context: Context): PendingIntent {
            return PendingIntent.getBroadcast(context, 0, Intent(context, DailyNotificationReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
