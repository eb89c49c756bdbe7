/*
 * Tests the data layer through the shared PostboxDB instance: stored notifications and their time
 * bounds, the choice of the next digest, and app labels and colours. The database persists across
 * tests, so it is emptied before each one. Database calls go through io, and asynchronous results
 * are awaited with waitUntil.
 */
package com.zenvotor.postbox.data

import android.app.Notification
import android.content.pm.PackageInfo
import android.os.Process
import android.service.notification.StatusBarNotification
import com.zenvotor.postbox.io
import com.zenvotor.postbox.notification.PostboxNotificationListener
import com.zenvotor.postbox.waitUntil
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = PostboxDB.getInstance(context)

    @Before
    fun clear() = io { db.clearAllTables() }

    /**
     * Builds a notification from package pkg, with the given title and postTime.
     */
    private fun posted(pkg: String, title: String, time: Long) = StatusBarNotification(
        pkg, pkg, 1, null, 0, 0,
        Notification.Builder(context, "c").setContentTitle(title).setContentText("text").build(),
        Process.myUserHandle(), null, time
    )

    @Test
    fun listenerStoresOtherAppsNotificationsAndDaoBoundsThemByTime() {
        val listener = Robolectric.setupService(PostboxNotificationListener::class.java)
        listener.onNotificationPosted(posted("com.mail", "a", 1000))
        listener.onNotificationPosted(posted("com.chat", "b", 2000))
        // Posted under this app's own package; the test expects it not to be stored.
        listener.onNotificationPosted(posted(context.packageName, "own", 2500))
        listener.onNotificationPosted(posted("com.mail", "c", 3000))
        val dao = db.notificationDao()
        // The listener stores asynchronously, so the test polls until the three other-app
        // notifications are there.
        waitUntil { io { dao.getAll(Long.MAX_VALUE) }.size == 3 }

        // Results come in postTime order.
        assertEquals(listOf("a", "b", "c"), io { dao.getAll(System.currentTimeMillis()) }.map { it.title })
        // The bound is inclusive: b, posted at 2000, is included.
        assertEquals(listOf("a", "b"), io { dao.getAll(2000) }.map { it.title })
        // Deletes those posted at or before 2000, leaving c.
        io { dao.deleteAll(2000) }
        assertEquals(listOf("c"), io { dao.getAll(Long.MAX_VALUE) }.map { it.title })
    }

    @Test
    fun nextDigestIsTodaysNextEnabledOrTomorrowsFirst() {
        // The current time as minutes since midnight.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // floorMod wraps around the day. For example, now = 30 and offset -60 give 1410, stored as
        // 23:30. The result is that minute of the day.
        fun digest(offset: Int, enabled: Boolean = true) = Math.floorMod(now + offset, 24 * 60).let {
            io { db.digestDao().insert(DigestEntity(hour = it / 60, minute = it % 60, enabled = enabled)) }
            it
        }
        // With no digests at all, there is no next one.
        assertNull(io { getNextOccurringDigest(context) })

        // The disabled time 10 minutes ahead must be ignored, and both enabled times have already
        // passed today. The expected result is the one 120 minutes back, compared as minutes of
        // the day.
        digest(10, enabled = false)
        digest(-60)
        val earliest = digest(-120)
        assertEquals(earliest, io { getNextOccurringDigest(context) }!!.toMinutes())

        // Now there are enabled times 30 and 90 minutes ahead, and the nearer one must win.
        val next = digest(30)
        digest(90)
        assertEquals(next, io { getNextOccurringDigest(context) }!!.toMinutes())
    }

    @Test
    fun installedAppsGetTheirLabelAndTheSameColourEachTime() {
        // Makes com.mail installed, with the label Mail.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.mail"
            applicationInfo = android.content.pm.ApplicationInfo().apply {
                packageName = "com.mail"
                nonLocalizedLabel = "Mail"
            }
        })
        val calls = mutableListOf<App>()
        // getApps calls back asynchronously. Comparing the two results checks that label and
        // colour come out the same each time.
        AppRepository.getApps(context) { apps -> calls += apps.first { it.packageName == "com.mail" } }
        AppRepository.getApps(context) { apps -> calls += apps.first { it.packageName == "com.mail" } }
        waitUntil { calls.size == 2 }
        assertEquals("Mail", calls[0].label)
        assertEquals(calls[0], calls[1])
    }
}
