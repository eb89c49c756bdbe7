/*
 * Builds one screen-reader announcer when the process starts and keeps it in the companion, so
 * code anywhere can announce text without holding a context.
 */
package com.zenvotor.postbox.application

import android.app.Application
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

class PostboxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Reading accessibility before this runs throws, because the property is lateinit.
        accessibility = Accessibility(this)
    }

    /**
     * Announces text to the user's screen reader, when one is on.
     */
    class Accessibility(private val context: Context) {
        fun say(text: String, tag: String) {
            val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            // With no accessibility service on, nothing is sent.
            if (!manager.isEnabled) return
            manager.sendAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT).apply {
                // The tag travels as the event's class name, and the text is what gets spoken.
                className = tag
                this.text.add(text)
            })
        }
    }

    companion object {
        lateinit var accessibility: Accessibility
            private set
    }
}
