// Stand-in for kotlin-graphics glm (not served by the registry), not the real library: only what the app calls.
package glm_

import glm_.vec2.Vec2
import kotlin.math.sqrt

object glm {
    fun normalize(v: Vec2): Vec2 {
        val l = sqrt(v.x * v.x + v.y * v.y)
        return Vec2(v.x / l, v.y / l)
    }
}
