/*
 * A mutable rectangle with its origin at the top-left and y growing downward, so bottom is y +
 * height. Each corner getter returns a new Vec2.
 */
package com.zenvotor.postbox.visualiser.gl.geom

import glm_.vec2.Vec2

/**
 * Float rectangle, y down. Number parameters because callers mix Int and Float.
 */
open class Rectf(x: Number, y: Number, w: Number, h: Number) {
    var x = x.toFloat()
    var y = y.toFloat()
    var width = w.toFloat()
    var height = h.toFloat()

    constructor() : this(0f, 0f, 0f, 0f)

    fun set(r: Rectf) = set(r.x, r.y, r.width, r.height)

    fun set(x: Number, y: Number, w: Number, h: Number) {
        this.x = x.toFloat()
        this.y = y.toFloat()
        width = w.toFloat()
        height = h.toFloat()
    }

    /** Shrinks every side by amt; a negative amt grows it. */
    fun inset(amt: Float) = set(x + amt, y + amt, width - amt * 2, height - amt * 2)

    fun tl() = Vec2(x, y)
    fun tr() = Vec2(x + width, y)
    fun bl() = Vec2(x, bottom())
    fun br() = Vec2(x + width, bottom())
    fun centre() = Vec2(centreX(), y + height / 2)
    fun centreX() = x + width / 2
    fun bottom() = y + height

    companion object {
        fun interpolate(a: Rectf, b: Rectf, amt: Float): Rectf {
            // amt is not clamped. For example, between x 0 and 10, amt 0.5 gives 5, and amt 2
            // gives 20.
            fun l(p: Float, q: Float) = p + (q - p) * amt
            return Rectf(l(a.x, b.x), l(a.y, b.y), l(a.width, b.width), l(a.height, b.height))
        }
    }
}
