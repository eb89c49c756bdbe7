/*
 * Schedules one daily broadcast alarm per distinct enabled digest time, and can cancel them.
 * configure checks notification-listener access and posts a confirmation notification. It then
 * reads enabled digests in the database coroutine scope and hands each one to createTimerTask with
 * a PendingIntent from getPendingIntent. removeAll rebuilds the same PendingIntents to cancel
 * them. Both paths depend on alarmId giving the same action string for a digest id, because that
 * string is what tells the alarms apart.
 */
@file:JvmName("DeliveryAlarmConfigurationKt")

package com.zenvotor.postbox.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.zenvotor.postbox.data.OnboardingPreferenceManager
import com.zenvotor.postbox.data.PostboxDB
import com.zenvotor.postbox.data.databaseScope

import java.time.Instant
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.launch

/**
 * Extra key that carries the digest id from the alarm to DeliveryAlarmReceiver.
 */
const val DIGEST_ID = "DIGEST_ID"

object DeliveryAlarmConfiguration {

    private fun alarmId(context: Context, id: Int): String =
            context.packageName + ".alarm." + id

    /**
     * The request code is always 0, so the action string from alarmId is what separates one
     * digest's PendingIntent from another. Extras do not take part in that match, which lets
     * removeAll cancel with the default digestId.
     */
    private fun getPendingIntent(context: Context, alarmId: String, digestId: Int = 0): PendingIntent =
            Intent(alarmId, null, context, DeliveryAlarmReceiver::class.java)
                .apply { putExtra(DIGEST_ID, digestId) }
                .let {
                    PendingIntent.getBroadcast(context, 0, it, 0)
                }

    private fun getAlarmManager(context: Context): AlarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Cancels the alarms of every stored digest, enabled or not; the work runs in a coroutine, so
     * this returns before cancelling finishes.
     */
    fun removeAll(context: Context) {
            databaseScope.launch {
                val db = PostboxDB.getInstance(context) ?: return@launch
                db.digestDao()?.getAll()?.forEach {
                    getAlarmManager(context).cancel(getPendingIntent(context, alarmId(context, it.id)))
                }
            }
    }

    /**
     * Without listener access nothing is scheduled, and posted notifications are cleared.
     */
    fun configure(context: Context) {
        if (!NotificationListenerPermissionHelper.listenerEnabled(context)) {
            NotificationDispatch.clearAllPostboxNotifications(context)
            return
        }

        NotificationDispatch.sendConfirmationNotification(context, OnboardingPreferenceManager.isOnboarding(context))

        val alarmManager = getAlarmManager(context)

        // User may have multiple digest entities with the same time, avoid having fired twice
        databaseScope.launch {
            val db = PostboxDB.getInstance(context) ?: return@launch
            val dao = db.digestDao()
            val enabled = dao.getAllEnabled()

            // Only the first digest per time survives: two digests both at 08:15 give one alarm,
            // carrying the first one's id.
            enabled.distinctBy {
                it.toMinutes()
            }.forEach { digestEntity ->
                val id = alarmId(context, digestEntity.id)
                createTimerTask(
                        alarmManager,
                        getPendingIntent(context, id, digestEntity.id),
                        digestEntity.minute,
                        digestEntity.hour
                )
            }
        }
    }

    private fun createTimerTask(alarmManager: AlarmManager,
                                pendingIntent: PendingIntent,
                                minute: Int,
                                hourOfDay: Int) {

        val now = Date.from(Instant.now())
        val calendar = Calendar.getInstance()
        calendar.time = now
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // A time already passed today moves to tomorrow: at 14:30, a 09:00 digest first fires
        // tomorrow at 09:00. An exact match stays today because the comparison is strict.
        if (calendar.time < now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        // RTC does not wake a sleeping device; the alarm repeats every 24 hours from the first
        // trigger.
        alarmManager.setRepeating(
                AlarmManager.RTC, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent
        )
    }
}
