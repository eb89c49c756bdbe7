/*
 * Starts MainActivity under Robolectric, lets it settle, then prints each visible TextView with
 * text, depth first. It asserts nothing.
 */
package com.zenvotor.postbox

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its host: builds MainActivity, resumes it and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The sleeps give background threads time to work, while each idleFor advances the main
        // looper by 100 ms, for 2 s in all.
        repeat(20) { Thread.sleep(50); shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100)) }
        println("Postbox is showing:")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // isShown is false when this view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
