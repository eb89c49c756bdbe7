package com.zenvotor.postbox

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zenvotor.postbox.delivery.DeliveryFragment
import com.zenvotor.postbox.visualiser.app.PostboxAnimator
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the main looper until [done] holds, while the app's background threads finish their work.
 */
fun waitUntil(done: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/**
 * Runs database work off the main thread, as Room requires.
 */
fun <T> io(block: () -> T) = runBlocking(Dispatchers.IO) { block() }

/**
 * Starts the app on its postbox screen. The animator outlives a test while the clock starts again,
 * so it is taken out of RESET first: the screen's reset() then starts the intro on this test's clock.
 */
fun startPostbox(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)): DeliveryFragment {
    PostboxAnimator.currState = PostboxAnimator.State.ZOOM
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    started += controller
    return currentScreen(controller.get()) as DeliveryFragment
}

private val started = mutableListOf<ActivityController<MainActivity>>()

/**
 * Robolectric keeps a test's activities; closed here, their screens stop observing the shared
 * database and driving the shared animator in the next test.
 */
fun closeScreens() {
    started.forEach { it.pause().stop().destroy() }
    started.clear()
}

fun currentScreen(activity: FragmentActivity): Fragment {
    shadowOf(Looper.getMainLooper()).idle()
    return activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
}
