/*
 * Drives the postbox screen through Robolectric, using the real database and the PostboxAnimator
 * singleton, both shared between tests. Before each test the database is emptied and two apps,
 * Mail and Chat, are installed. Each test closes its screens afterwards. The tests cover holding
 * mode, an empty postbox, unpacking into a digest, reading and swiping one app's notifications,
 * clearing with confirmation, and opening and closing the menu. Loading and animation run
 * asynchronously on the looper's clock, so each step waits on animator state, LiveData or view
 * state with waitUntil.
 */
package com.zenvotor.postbox.delivery

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zenvotor.postbox.R
import com.zenvotor.postbox.closeScreens
import com.zenvotor.postbox.data.AppRepository
import com.zenvotor.postbox.data.DigestEntity
import com.zenvotor.postbox.data.NotificationEntity
import com.zenvotor.postbox.data.PostboxDB
import com.zenvotor.postbox.io
import com.zenvotor.postbox.startPostbox
import com.zenvotor.postbox.visualiser.app.PostboxAnimator
import com.zenvotor.postbox.waitUntil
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PostboxScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = PostboxDB.getInstance(context)

    @After
    fun tearDown() = closeScreens()

    @Before
    fun setUp() {
        io { db.clearAllTables() }
        // These installs let AppRepository give the two packages labels and colours.
        mapOf("com.mail" to "Mail", "com.chat" to "Chat").forEach { (pkg, label) ->
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
    }

    /**
     * The postbox screen holding 3 notifications from Mail and then 4 from Chat, both apps loaded.
     */
    private fun heldPostbox(): DeliveryFragment {
        // Inserted before the screen starts, so it loads them at once. postTime rises from 1000 to
        // 1006, so the Mail notifications are older than the Chat ones.
        io {
            var time = 1000L
            repeat(3) { db.notificationDao().insert(NotificationEntity(packageName = "com.mail", title = "m$it", text = "", postTime = time++)) }
            repeat(4) { db.notificationDao().insert(NotificationEntity(packageName = "com.chat", title = "c$it", text = "", postTime = time++)) }
        }
        val screen = startPostbox()
        // Two notification groups, one per app, and two tree map nodes, so both apps are loaded
        // into the visualiser.
        waitUntil { screen.viewModel.notifications.value?.size == 2 && PostboxAnimator.treeMap.size() == 2 }
        return screen
    }

    private fun View.view(id: Int) = findViewById<View>(id)

    @Test
    fun holdingShowsTheAppsAndTheNextDelivery() {
        // A digest at 08:00 is what the delivery label below reports.
        io { db.digestDao().insert(DigestEntity(hour = 8, minute = 0)) }
        val screen = heldPostbox()
        val root = screen.requireView()
        assertEquals(DigestMode.HOLDING, screen.viewModel.mode)
        assertEquals(View.VISIBLE, root.view(R.id.digest_button).visibility)
        // The label is filled asynchronously, so the test polls for it.
        waitUntil { root.findViewById<TextView>(R.id.delivery_time_fullscreen).text.toString() == "Delivered at 08:00" }

        var colours = mapOf<String, Int>()
        // The colours from the repository are the reference each visualiser item's colour must
        // match.
        AppRepository.getApps(context) { apps -> colours = apps.associate { it.packageName to it.color } }
        waitUntil { colours.isNotEmpty() }
        val items = PostboxAnimator.treeMap.collectNodes(true).map { it.appInfo.visualiserItem }
        // Each node's quantity must equal the number of that app's notifications inserted in
        // heldPostbox.
        assertEquals(mapOf("com.mail" to 3, "com.chat" to 4), items.associate { it.packageName to it.quantity })
        items.forEach { assertEquals(colours[it.packageName], it.colour.toArgb()) }
    }

    @Test
    fun anEmptyPostboxSaysSoAndOffersNoDigest() {
        val root = startPostbox().requireView()
        waitUntil { root.view(R.id.empty_label).visibility == View.VISIBLE }
        // The button is invisible, not gone.
        assertEquals(View.INVISIBLE, root.view(R.id.digest_button).visibility)
    }

    @Test
    fun unpackingExplodesThePostboxAndSummarisesIt() {
        val screen = heldPostbox()
        val root = screen.requireView()
        // Unpacking switches the mode to DIGEST and the animator to EXPLODE.
        root.view(R.id.digest_button).performClick()
        waitUntil { PostboxAnimator.currState == PostboxAnimator.State.EXPLODE }
        assertEquals(DigestMode.DIGEST, screen.viewModel.mode)
        assertEquals("7 notifications from 2 apps", root.findViewById<TextView>(R.id.digest_summary).text.toString())
        assertEquals(View.VISIBLE, root.view(R.id.menu_item_clear).visibility)
        // The tooltip is hidden in digest mode.
        assertEquals(View.INVISIBLE, root.view(R.id.tooltip_view).visibility)
    }

    @Test
    fun tappingAnAppReadsItsNotificationsAndSwipingThemAllRemovesIt() {
        val screen = heldPostbox()
        val root = screen.requireView()
        // The test waits for OVERVIEW before unpacking, then for the explosion and label fade to
        // finish, so each node's rectangle is where it finally rests when tapped.
        waitUntil { PostboxAnimator.currState == PostboxAnimator.State.OVERVIEW }
        root.view(R.id.digest_button).performClick()
        waitUntil { PostboxAnimator.explodeAmt.get() >= 1f && PostboxAnimator.labelAlpha.get() >= 1f }

        val gl = root.view(R.id.visualiser_glview)
        fun tapMail() {
            // Taps the centre of Mail's node in view coordinates, with DOWN and UP at the same
            // instant.
            val mail = PostboxAnimator.treeMap.findByPackageName("com.mail")!!.androidRect
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                gl.dispatchTouchEvent(MotionEvent.obtain(time, time, action, mail.exactCenterX(), mail.exactCenterY(), 0))
            }
        }
        tapMail()
        val viewer = screen.readNotificationsView
        waitUntil { viewer.showing }
        // Opening the viewer zooms the animator.
        assertEquals(PostboxAnimator.State.ZOOM, PostboxAnimator.currState)
        assertEquals("Mail", viewer.findViewById<TextView>(R.id.viewer_title).text.toString())
        val pages = viewer.findViewById<RecyclerView>(R.id.viewer_pages)
        waitUntil { pages.findViewHolderForAdapterPosition(0) != null }
        // The first page is m0, the oldest Mail notification.
        assertEquals("m0", (pages.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text.toString())
        assertEquals(0, viewer.currentPosition)

        // Back closes the viewer first and returns the animator to EXPLODE, rather than finishing
        // the activity.
        screen.requireActivity().onBackPressedDispatcher.onBackPressed()
        assertFalse(viewer.showing)
        waitUntil { PostboxAnimator.currState == PostboxAnimator.State.EXPLODE }
        assertFalse(screen.requireActivity().isFinishing)

        tapMail()
        waitUntil { viewer.showing }
        // Reads ItemTouchHelper's private mCallback by reflection from the only ItemTouchHelper
        // among the decorations. Calling onSwiped directly stands in for the gesture.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get((0 until pages.itemDecorationCount).map { pages.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single())
            as ItemTouchHelper.Callback
        // Swipes once for each of Mail's three notifications, reading position 0 again each time,
        // because the adapter changes after every swipe.
        repeat(3) {
            waitUntil { pages.findViewHolderForAdapterPosition(0) != null }
            swipe.onSwiped(pages.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.UP)
        }
        // After the last swipe the viewer closes, Mail's node goes, and only Chat's notifications
        // remain stored.
        assertFalse(viewer.showing)
        waitUntil { PostboxAnimator.treeMap.findByPackageName("com.mail") == null }
        waitUntil { io { db.notificationDao().getAll(Long.MAX_VALUE) }.all { it.packageName == "com.chat" } }

        // With the viewer closed, back now finishes the activity.
        screen.requireActivity().onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.requireActivity().isFinishing)
    }

    @Test
    fun clearingAllAsksFirstThenEmptiesThePostbox() {
        val screen = heldPostbox()
        val root = screen.requireView()
        root.view(R.id.digest_button).performClick()
        fun clear(button: Int) {
            root.view(R.id.menu_item_clear).performClick()
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog reports the same counts as the summary.
            assertEquals("Clear 7 notifications from 2 apps?", shadowOf(dialog).message.toString())
            dialog.getButton(button).performClick()
        }
        // Cancelling must delete nothing. waitUntil cannot wait for something not to happen, so
        // the test sleeps briefly before checking that all 7 notifications remain.
        clear(DialogInterface.BUTTON_NEGATIVE)
        Thread.sleep(200)
        assertEquals(7, io { db.notificationDao().getAll(Long.MAX_VALUE) }.size)

        // Confirming empties the postbox, which returns to HOLDING mode and shows the empty label.
        clear(DialogInterface.BUTTON_POSITIVE)
        waitUntil { screen.viewModel.notifications.value?.isEmpty() == true && PostboxAnimator.treeMap.isEmpty() }
        assertEquals(DigestMode.HOLDING, screen.viewModel.mode)
        assertEquals(View.VISIBLE, root.view(R.id.empty_label).visibility)
    }

    @Test
    fun theMenuOpensAndClosesFromItsButtonItsCloseItemAndTheOverlay() {
        val root = startPostbox().requireView()
        val menu = root.view(R.id.action_menu)
        // Runs twice, once for each way of closing. Before each close it waits for the menu's
        // fade-in to reach alpha 1.
        for (close in listOf(R.id.menu_item_close, R.id.menu_close_touch_overlay)) {
            root.view(R.id.action_menu_button).performClick()
            waitUntil { menu.visibility == View.VISIBLE && menu.alpha == 1f }
            root.view(close).performClick()
            waitUntil { menu.visibility == View.INVISIBLE }
        }
    }
}
