/*
 * Schedules alarms that broadcast to receiverClass and records their ids. schedule builds a
 * PendingIntent keyed by id and sets either a one-shot alarm or an inexact repeating alarm on the
 * elapsed-realtime clock. It then calls saveScheduledId, which registers the alarm with
 * ScheduledNotificationsRestorer and appends the id to a comma-separated list in private
 * preferences. receiverClass must be set before any scheduling, or buildPendingIntent throws.
 */
package app.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import net.zalneza.commonlib.notifications.ScheduledNotificationsRestorer

object NotificationScheduler {

    var receiverClass: Class<*>? = null

    fun schedule(context: Context, repeating: Boolean, delaySeconds: Int, intervalSeconds: Int, id: Int) {
        val pi = buildPendingIntent(context, id)
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // The clock counts time since boot, and ELAPSED_REALTIME alarms do not wake the device;
        // the 1000L factor keeps the arithmetic in Long, so delaySeconds 60 fires about 60000 ms
        // from now.
        val triggerTime = SystemClock.elapsedRealtime()
        if (repeating) {
            alarmMgr.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                triggerTime + delaySeconds * 1000L,
                intervalSeconds * 1000L,
                pi
            )
        } else {
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerTime + delaySeconds * 1000L, pi)
        }

        saveScheduledId(context, repeating, delaySeconds, intervalSeconds, id)
    }

    fun buildPendingIntent(context: Context, id: Int): PendingIntent {
        val notificationIntentClass =
            receiverClass ?: throw RuntimeException("The notification manager was not initialized or given an empty broadcast intent target")

        val clsIntent = Intent(context, notificationIntentClass)
        // The id is the request code, so scheduling the same id again yields a matching
        // PendingIntent whose alarm replaces the earlier one.
        return PendingIntent.getBroadcast(context, id, clsIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("_lr_ntman2", Context.MODE_PRIVATE)
    }

    fun loadScheduledIdString(context: Context): String {
        return getPrefs(context).getString("SCHEDULED_NOTIFICATION_IDS", "") ?: ""
    }

    fun loadScheduledIds(context: Context): IntArray {
        val strIds = loadScheduledIdString(context)
        if (strIds.isEmpty()) {
            return IntArray(0)
        }

        // Example: "3,7," splits to "3", "7" and a trailing empty item, which is dropped, giving
        // [3, 7]; a non-numeric item throws NumberFormatException.
        val items: List<String> = strIds.split(',').dropLastWhile { it.isEmpty() }
        return items.map { it.toInt() }.toIntArray()
    }

    fun saveScheduledId(context: Context, repeating: Boolean, delaySeconds: Int, intervalSeconds: Int, id: Int) {
        // The restorer is told about every call, even when the id is already listed; the duplicate
        // check covers only the local list.
        ScheduledNotificationsRestorer.addNotification(context, repeating, delaySeconds, intervalSeconds, id)

        val existingIds = loadScheduledIds(context)
        if (existingIds.contains(id)) {
            return
        }

        val existingStrIds = loadScheduledIdString(context)

        // Example: the stored "3,7" with id 9 becomes "3,7,9"; an empty store becomes just "9".
        val newStrIds = if (existingStrIds.isEmpty())
            id.toString()
        else
            "$existingStrIds,$id"

        getPrefs(context).edit().putString("SCHEDULED_NOTIFICATION_IDS", newStrIds).apply()
    }
}
