/*
 * Grows a Rectf outward by thickness and draws its four sides as black quads. Each Edge joins two
 * of the rect's corners to target points placed off-screen relative to GL.width and GL.height. amt
 * blends from the rect at 0 to those targets at 1. While amt is below 1, draw rebuilds the edges
 * and the vertex buffer every frame; once amt reaches 1 it draws nothing. setup must run before
 * draw because it creates the Vao.
 */
package com.zenvotor.postbox.visualiser.app

import com.zenvotor.postbox.visualiser.gl.GL
import com.zenvotor.postbox.visualiser.gl.Vao
import com.zenvotor.postbox.visualiser.gl.geom.Rectf

import glm_.glm
import glm_.vec2.Vec2

/**
 * [Border] is a rectangle which expands to [thickness] outside the given [Rectf].
 * While [amt] is below 1 its four edges are drawn in black, moved towards points outside the screen as [amt] grows.
 */
class Border : Rectf() {

    /**
     * init shifts the passed target vectors in place by the scroll offset; updateEdges builds
     * fresh vectors each time, so the shift never accumulates.
     */
    class Edge(val a: Vec2, val b: Vec2, var da: Vec2, var db: Vec2) {
        init {
            da.y -= TreeMapNode.scrollOffset  // offset the targets by the y scroll
            db.y -= TreeMapNode.scrollOffset
        }

        fun interpolateA(amt: Float) = a + (da - a) * amt
        fun interpolateB(amt: Float) = b + (db - b) * amt
    }

    private lateinit var l: Edge
    private lateinit var r: Edge
    private lateinit var t: Edge
    private lateinit var b: Edge
    private lateinit var vao: Vao

    var thickness = 3f
    var amt = 0f


    /**
     * This builds a quad that extends thickness past both endpoints and to each side, so
     * neighbouring edges overlap at the corners. For example, an edge from (0,0) to (10,0) with
     * thickness 3 gives the corners (-3,3), (13,3), (13,-3) and (-3,-3), drawn as two triangles.
     */
    fun addLine(edge: Edge) {
        val a = edge.interpolateA(amt)
        val b = edge.interpolateB(amt)
        val lineAxis = glm.normalize(b - a)
        val perpAxis = Vec2(-lineAxis.y, lineAxis.x)
        lineAxis *= thickness
        perpAxis *= thickness
        val start = vao.numVertices
        vao.addVertex(a + perpAxis - lineAxis)
        vao.addVertex(b + perpAxis + lineAxis)
        vao.addVertex(b - perpAxis + lineAxis)
        vao.addVertex(a - perpAxis - lineAxis)
        vao.addIndex(start)
        vao.addIndex(start + 1)
        vao.addIndex(start + 2)
        vao.addIndex(start + 2)
        vao.addIndex(start + 3)
        vao.addIndex(start)
    }

    fun setup(rect: Rectf) {
        set(rect)
        // A negative inset pushes every side out by thickness.
        inset(-thickness)
        vao = Vao()
        updateEdges()
    }

    fun updateEdges() {
        // edges of screen
        val w = GL.width
        val h = GL.height
        val v = 12
        // The corners run clockwise, top-left to top-right to bottom-right to bottom-left. Every
        // target point has at least one coordinate outside 0..w or 0..h.
        t = Edge(tl(), tr(), Vec2(-v, -70 + v), Vec2(w + v, -95 + v))
        r = Edge(tr(), br(), Vec2(w + 100, 0), Vec2(w + 60, h + v))
        b = Edge(br(), bl(), Vec2(w + 43, h + 37), Vec2(40, h + 75))
        l = Edge(bl(), tl(), Vec2(-49, h), Vec2(-84, 20))
    }

    fun draw() {
        if (amt < 1f) {
            // The edges are rebuilt every frame so that the targets follow the current scroll
            // offset and screen size.
            updateEdges()
            vao.clear()
            addLine(t)
            addLine(r)
            addLine(b)
            addLine(l)
            GL.nothingShader.bind()
            GL.setColor(0f, 0f, 0f, 1f)
            vao.draw()
            GL.nothingShader.unbind()
        }
    }
}
