package com.zenvotor.postbox.visualiser.gl.util

import glm_.vec2.Vec2
import kotlin.math.cos
import kotlin.math.sin

object Util {
    /** Maps value from the in range to the out range, optionally clamped to the out range. */
    fun mapf(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float, clamp: Boolean): Float {
        var t = (value - inMin) / (inMax - inMin)
        if (clamp) t = t.coerceIn(0f, 1f)
        return outMin + (outMax - outMin) * t
    }

    fun easeOutCubic(t: Float): Float {
        val u = 1 - t
        return 1 - u * u * u
    }

    /** Rotates point in place about centre. */
    fun rotateAboutPoint(point: Vec2, centre: Vec2, degrees: Float) {
        val a = Math.toRadians(degrees.toDouble())
        val c = cos(a).toFloat()
        val s = sin(a).toFloat()
        val dx = point.x - centre.x
        val dy = point.y - centre.y
        point.x = centre.x + dx * c - dy * s
        point.y = centre.y + dx * s + dy * c
    }
}
