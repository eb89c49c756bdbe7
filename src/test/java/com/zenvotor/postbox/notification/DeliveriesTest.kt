/*
 * Robolectric tests of digest delivery, from scheduling to the screen the delivery opens. setUp
 * leaves three digest rows: two enabled at 08:00 and one disabled at 18:30.
 * DeliveryAlarmConfiguration turns these into alarms only while the notification listener setting
 * names this app. Each test then fires the alarm intent into DeliveryAlarmReceiver, or writes the
 * delivery-time preference, and checks the notifications posted and the postbox view model. Much
 * of the work finishes off the test thread, so the tests poll with waitUntil, or sleep for a fixed
 * time when they expect nothing to happen.
 */
package com.zenvotor.postbox.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.zenvotor.postbox.R
import com.zenvotor.postbox.closeScreens
import com.zenvotor.postbox.data.DigestEntity
import com.zenvotor.postbox.data.NotificationEntity
import com.zenvotor.postbox.data.PostboxDB
import com.zenvotor.postbox.delivery.DigestMode
import com.zenvotor.postbox.delivery.DigestTimePref
import com.zenvotor.postbox.io
import com.zenvotor.postbox.startPostbox
import com.zenvotor.postbox.waitUntil
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeliveriesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = PostboxDB.getInstance(context)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Row ids of the three setUp digests, in insertion order, so ids[2] is the disabled 18:30
     * digest.
     */
    private var ids = listOf<Int>()

    @After
    fun tearDown() = closeScreens()

    @Before
    fun setUp() {
        // The database instance is shared between tests, so clearing it first means each test
        // starts with only these three rows.
        io { db.clearAllTables() }
        ids = io {
            // The two identical 08:00 rows let the tests check that a repeated time yields one
            // alarm, not two.
            listOf(DigestEntity(hour = 8, minute = 0), DigestEntity(hour = 8, minute = 0),
                DigestEntity(hour = 18, minute = 30, enabled = false)).map { db.digestDao().insert(it).toInt() }
        }
    }

    /**
     * Writes the secure setting that lists enabled notification listeners: either this app's
     * listener component or no component at all.
     */
    private fun allowListener(allowed: Boolean) = Settings.Secure.putString(
        context.contentResolver, "enabled_notification_listeners",
        if (allowed) ComponentName(context, PostboxNotificationListener::class.java).flattenToString() else ""
    )

    /**
     * Reads only EXTRA_TEXT, so notifications are compared by their body text.
     */
    private fun texts() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }

    @Test
    fun alarmAtDigestTimeDeliversThePostbox() {
        io { db.notificationDao().insert(NotificationEntity(packageName = "com.mail", title = "", text = "", postTime = 1000)) }
        allowListener(true)
        DeliveryAlarmConfiguration.configure(context)
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }
        val alarm = alarms.scheduledAlarms.single()
        // Expected trigger time: today at 08:00:00.000, or tomorrow if that has passed. For
        // example, a run at 09:15 expects tomorrow at 08:00.
        val eight = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (timeInMillis < System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        assertEquals(eight.timeInMillis, alarm.triggerAtTime)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        assertEquals(AlarmManager.RTC, alarm.type)
        // Configuring with the permission granted also posts the confirmation notification, and
        // here it is the only one.
        assertEquals(listOf(context.getString(R.string.confirmation_text)), texts())

        // The shadow never fires alarms, so the intent saved in the alarm's PendingIntent is
        // passed straight to the receiver.
        val fired = shadowOf(alarm.operation).savedIntent
        DeliveryAlarmReceiver().onReceive(context, fired)
        // The receiver writes this preference key when it delivers, so its presence shows that the
        // background work has finished.
        waitUntil { PreferenceManager.getDefaultSharedPreferences(context).contains(DigestTimePref.DIGEST_TIME_FROM_DELIVERY_KEY) }
        assertTrue(texts().contains(context.getString(R.string.delivery_text, "08:00")))
        assertTrue(System.currentTimeMillis() - DigestTimePref.getDigestTime(context) < 60_000)

        // The delivery notification is picked as the one that has a content intent.
        val delivery = notifications.allNotifications.first { it.contentIntent != null }
        val screen = startPostbox(shadowOf(delivery.contentIntent).savedIntent)
        // Opening the postbox from the delivery must leave exactly one posted notification.
        waitUntil { notifications.size() == 1 }
        assertTrue(screen.viewModel.isDelivery)
        assertEquals(DigestMode.HOLDING, screen.viewModel.mode)
        val root = screen.requireView()
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.transparent_box).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.click_box).visibility)
        // On a delivery screen, click_box is visible, and tapping it switches the mode from
        // HOLDING to DIGEST.
        root.findViewById<View>(R.id.click_box).performClick()
        assertEquals(DigestMode.DIGEST, screen.viewModel.mode)
    }

    @Test
    fun onlyEnabledDistinctTimesAreScheduledAndOnlyWithThePermission() {
        allowListener(false)
        NotificationDispatch.sendConfirmationNotification(context)
        DeliveryAlarmConfiguration.configure(context)
        // With nothing to wait for, the test sleeps for a fixed time before checking that no alarm
        // and no confirmation appeared.
        Thread.sleep(200)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(0, notifications.size())

        allowListener(true)
        DeliveryAlarmConfiguration.configure(context)
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }
        // Waits a little longer in case the duplicate or the disabled digest adds an alarm, then
        // requires exactly one.
        Thread.sleep(200)
        assertEquals(1, alarms.scheduledAlarms.size)
        DeliveryAlarmConfiguration.removeAll(context)
        waitUntil { alarms.scheduledAlarms.isEmpty() }
    }

    @Test
    fun receiverIgnoresDisabledAndMissingDigests() {
        // Covers a disabled digest and an id with no row. Neither may post a notification or
        // record a delivery time.
        for (id in listOf(ids[2], 999)) {
            DeliveryAlarmReceiver().onReceive(context, Intent().putExtra(DIGEST_ID, id))
        }
        Thread.sleep(300)
        assertEquals(0, notifications.size())
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
            .contains(DigestTimePref.DIGEST_TIME_FROM_DELIVERY_KEY))
    }

    @Test
    fun deliveryArrivingOnAnOpenPostboxHoldsOnlyWhatCameBeforeIt() {
        val dao = db.notificationDao()
        io { dao.insert(NotificationEntity(packageName = "com.mail", title = "early", text = "", postTime = 1000)) }
        val screen = startPostbox()
        assertFalse(screen.viewModel.isDelivery)

        DigestTimePref.setDigestTimeFromDelivery(context)
        waitUntil { screen.viewModel.isDelivery }
        // Posted one second after the delivery time, so the delivery view must leave it out.
        io { dao.insert(NotificationEntity(packageName = "com.mail", title = "late", text = "", postTime = System.currentTimeMillis() + 1000)) }
        waitUntil { screen.viewModel.notifications.value?.size == 1 }
        // Notifications are grouped by package name, and only the note posted before the delivery,
        // "early", is held.
        assertEquals(listOf("early"), screen.viewModel.notifications.value!!["com.mail"]!!.map { it.title })
        assertEquals(context.getString(R.string.digest_tooltip_text_alternate),
            screen.requireView().findViewById<TextView>(R.id.tooltip_text).text.toString())
    }

    @Test
    fun afterTheDeliveryEndsThePostboxOpensInPlainHoldingMode() {
        // A delivery time two hours old no longer counts as a delivery, and the digest time then
        // reads as roughly now.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(DigestTimePref.DIGEST_TIME_FROM_DELIVERY_KEY, System.currentTimeMillis() - 2 * 60 * 60 * 1000).commit()
        val screen = startPostbox()
        assertFalse(screen.viewModel.isDelivery)
        assertTrue(System.currentTimeMillis() - screen.viewModel.digestTime() < 60_000)
    }
}
