// Stand-in for kotlin-graphics glm's Vec2, not the real library: only what the app calls.
package glm_.vec2

class Vec2(x: Number, y: Number) {
    var x = x.toFloat()
    var y = y.toFloat()

    constructor() : this(0f, 0f)

    operator fun plus(b: Vec2) = Vec2(x + b.x, y + b.y)
    operator fun minus(b: Vec2) = Vec2(x - b.x, y - b.y)
    operator fun times(s: Float) = Vec2(x * s, y * s)
    operator fun timesAssign(s: Float) {
        x *= s
        y *= s
    }
}
