/*
 * Tests the menu screens reached from the postbox: editing digest times, the about screen, and
 * exiting. Before each test the database holds a single 08:00 digest, and secure settings list
 * this app's notification listener as enabled. alarms is the shadow AlarmManager whose scheduled
 * alarms the tests count.
 */
package com.zenvotor.postbox.menu

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.zenvotor.postbox.R
import com.zenvotor.postbox.closeScreens
import com.zenvotor.postbox.currentScreen
import com.zenvotor.postbox.data.DigestEntity
import com.zenvotor.postbox.data.PostboxDB
import com.zenvotor.postbox.delivery.DeliveryFragment
import com.zenvotor.postbox.io
import com.zenvotor.postbox.notification.DeliveryAlarmConfiguration
import com.zenvotor.postbox.notification.PostboxNotificationListener
import com.zenvotor.postbox.startPostbox
import com.zenvotor.postbox.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuScreensTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = PostboxDB.getInstance(context)
    /**
     * scheduledAlarms on this shadow shows the alarms the app has set.
     */
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    @After
    fun tearDown() = closeScreens()

    @Before
    fun setUp() {
        io { db.clearAllTables() }
        io { db.digestDao().insert(DigestEntity(hour = 8, minute = 0)) }
        // The listener is listed by its flattened component name.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
            ComponentName(context, PostboxNotificationListener::class.java).flattenToString())
    }

    /**
     * Clicks a menu item on a new postbox screen and returns the screen it navigates to.
     */
    private fun open(item: Int) = startPostbox().let {
        it.requireView().findViewById<View>(item).performClick()
        currentScreen(it.requireActivity())
    }

    @Test
    fun editListsTheTimesAddsOneAndSwitchesOneOff() {
        val timers = open(R.id.menu_item_edit)
        // The screen's root is a ScrollView around one LinearLayout of rows.
        val list = (timers.requireView() as ScrollView).getChildAt(0) as LinearLayout
        // Two rows: the 08:00 switch and the row whose click opens the time picker.
        waitUntil { list.childCount == 2 }
        assertEquals("08:00", (list.getChildAt(0) as Switch).text.toString())

        list.getChildAt(1).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Adding 07:15 gives three rows and two scheduled alarms, with two enabled times.
        waitUntil { list.childCount == 3 && alarms.scheduledAlarms.size == 2 }
        // getAll lists times in clock order, so 07:15 comes before 08:00.
        assertEquals(listOf("07:15" to true, "08:00" to true), io { db.digestDao().getAll() }.map { it.prettyTime() to it.enabled })

        (list.getChildAt(1) as Switch).performClick()
        waitUntil { io { db.digestDao().getAllEnabled() }.map { it.prettyTime() } == listOf("07:15") }
    }

    @Test
    fun aboutShowsTheAppAndBackReturnsToThePostboxEachTime() {
        var postbox = startPostbox()
        // Repeated, so that returning from About works more than once. After each back the postbox
        // screen is fetched again.
        repeat(2) {
            postbox.requireView().findViewById<View>(R.id.menu_item_about).performClick()
            val about = currentScreen(postbox.requireActivity())
            assertTrue((about.requireView() as TextView).text.startsWith("Postbox"))
            about.requireActivity().onBackPressedDispatcher.onBackPressed()
            postbox = currentScreen(about.requireActivity()) as DeliveryFragment
        }
    }

    @Test
    fun exitTurnsDeliveriesOffAndCloses() {
        val offboarding = open(R.id.menu_item_exit)
        val activity = offboarding.requireActivity()
        // Schedules the 08:00 delivery, so the exit can be seen removing it.
        DeliveryAlarmConfiguration.configure(context)
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }
        ((offboarding.requireView() as LinearLayout).getChildAt(1)).performClick()
        // Afterwards the app shows no notifications, the activity finishes, and the scheduled
        // alarms are gone.
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager::class.java)).size())
        assertTrue(activity.isFinishing)
        waitUntil { alarms.scheduledAlarms.isEmpty() }
    }
}
