/*
 * Keeps a start value, a target, a start time and a duration. The value is worked out from
 * GL.currTime each time it is read, so nothing needs updating per frame.
 */
package com.zenvotor.postbox.visualiser.gl.util

import com.zenvotor.postbox.visualiser.gl.GL

/**
 * A value animated linearly on GL.currTime from one value to another.
 */
class AnimationParameter(initial: Float = 0f) {
    private var from = initial
    var to = initial
        private set
    private var start = 0f
    private var duration = 0f

    /** 0..1 progress of the current animation; 1 when there is none. */
    val position get() = if (duration <= 0f) 1f else ((GL.currTime - start) / duration).coerceIn(0f, 1f)

    val easeOutCubic get() = from + (to - from) * Util.easeOutCubic(position)

    fun get() = from + (to - from) * position

    fun set(v: Float) {
        from = v
        to = v
        duration = 0f
    }

    fun animate(to: Float, duration: Float) = animateDelayed(to, duration, 0f)

    fun animate(from: Float, to: Float, duration: Float) {
        set(from)
        animate(to, duration)
    }

    fun animateDelayed(to: Float, duration: Float, delay: Float) {
        // Starts from the value shown now, so a change of target mid-animation carries on without
        // a jump. For example, animating 0 to 10 over 2 s and calling animate(0, 1) 1 s in gives
        // from = 5.
        from = get()
        this.to = to
        this.duration = duration
        // During the delay, position is clamped to 0, so the value stays at from.
        start = GL.currTime + delay
    }
}
