package com.zenvotor.postbox.visualiser.gl

import com.zenvotor.postbox.visualiser.gl.geom.Rectf
import kotlin.math.abs
import kotlin.math.min

/**
 * Vertical drag scrolling of [content] inside this viewport; content.y is the scroll offset.
 */
class Scroller : Rectf() {
    var content = Rectf()
    var enabled = true
    /** True once the touch has moved past [slop] pixels, until it lifts. */
    var isScrolling = false
        private set
    private val slop = 20f
    private var touchId = -1
    private var downY = 0f
    private var lastY = 0f

    /** Keeps the content between its top at the viewport top and its bottom at the viewport bottom. */
    fun update() {
        content.y = content.y.coerceIn(min(0f, height - content.height), 0f)
    }

    fun touchDown(x: Float, y: Float, id: Int) {
        if (!enabled) return
        touchId = id
        downY = y
        lastY = y
        isScrolling = false
    }

    fun touchMoved(x: Float, y: Float, id: Int) {
        if (id != touchId || !enabled) return
        if (abs(y - downY) > slop) isScrolling = true
        if (isScrolling) content.y += y - lastY
        lastY = y
    }

    fun touchUp(x: Float, y: Float, id: Int) {
        if (id != touchId) return
        touchId = -1
        isScrolling = false
    }
}
