/*
 * Collects geometry in Kotlin lists: x,y per vertex, an optional u,v per vertex, optional RGBA per
 * vertex, and three indices per triangle. The lists persist until clear, so a caller can rebuild
 * them each frame or keep them. draw uploads everything again with STREAM_DRAW to four buffers. It
 * creates the vertex array and buffers once for each GL context.
 */
package com.zenvotor.postbox.visualiser.gl

import android.opengl.GLES30
import com.zenvotor.postbox.visualiser.gl.geom.Rectf
import glm_.vec2.Vec2
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Triangles built on the CPU (positions, optional texture coordinates and per-vertex colours) and
 * uploaded to GL buffers on each draw.
 */
class Vao {
    private val positions = ArrayList<Float>()
    private val texCoords = ArrayList<Float>()
    /**
     * When used, there must be one entry per vertex, like texCoords, because GL reads them by
     * vertex index.
     */
    private val colours = ArrayList<Float>()
    /**
     * isEmpty looks only at this list, so vertices without indices draw nothing.
     */
    private val indices = ArrayList<Int>()
    private var vao = 0
    private var ctx = -1
    /**
     * Entries 0 to 2 match the attribute locations; entry 3 is the index buffer.
     */
    private val buffers = IntArray(4)

    val numVertices get() = positions.size / 2
    val isEmpty get() = indices.isEmpty()

    fun addVertex(v: Vec2) = addVertex(v.x, v.y)

    fun addVertex(x: Number, y: Number) {
        positions.add(x.toFloat())
        positions.add(y.toFloat())
    }

    fun addTexCoord(u: Float, v: Float) {
        texCoords.add(u)
        texCoords.add(v)
    }

    fun addColour(r: Float, g: Float, b: Float, a: Float) {
        colours.addAll(listOf(r, g, b, a))
    }

    fun addIndex(i: Int) {
        indices.add(i)
    }

    fun addIndices(a: Array<Int>) {
        indices.addAll(a)
    }

    /** Two triangles over rect, with texture coordinates 0..1 when texCoords is true. */
    fun addRect(rect: Rectf, texCoords: Boolean) {
        // Indices count from the vertices already added. For a second rect, s = 4, giving
        // 4,5,6,6,7,4.
        val s = numVertices
        for (v in listOf(rect.tl(), rect.tr(), rect.br(), rect.bl())) addVertex(v)
        if (texCoords) {
            // (0,0) sits at the top-left corner, and texImage2D puts the bitmap's first row at v =
            // 0, so bitmaps appear upright.
            addTexCoord(0f, 0f); addTexCoord(1f, 0f); addTexCoord(1f, 1f); addTexCoord(0f, 1f)
        }
        addIndices(arrayOf(s, s + 1, s + 2, s + 2, s + 3, s))
    }

    fun clear() {
        positions.clear()
        texCoords.clear()
        colours.clear()
        indices.clear()
    }

    fun draw() {
        // Returns before any GL call, including the uniform upload.
        if (isEmpty) return
        GL.applyUniforms()
        // Buffers from an older context cannot be used, so new ones are generated.
        if (ctx != GL.context) {
            ctx = GL.context
            val a = IntArray(1)
            GLES30.glGenVertexArrays(1, a, 0)
            vao = a[0]
            GLES30.glGenBuffers(4, buffers, 0)
        }
        GLES30.glBindVertexArray(vao)
        attribute(0, 2, positions)
        attribute(1, 2, texCoords)
        attribute(2, 4, colours)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, buffers[3])
        val ib = ByteBuffer.allocateDirect(indices.size * 4).order(ByteOrder.nativeOrder()).asIntBuffer()
        indices.forEach { ib.put(it) }
        // position(0) rewinds after the puts so GL reads from the start.
        upload(GLES30.GL_ELEMENT_ARRAY_BUFFER, ib.position(0), indices.size * 4)
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indices.size, GLES30.GL_UNSIGNED_INT, 0)
        // Unbinding keeps later buffer binds from changing this vertex array.
        GLES30.glBindVertexArray(0)
    }

    private fun attribute(loc: Int, size: Int, data: ArrayList<Float>) {
        // An empty list disables the location, so the shader does not read a stale buffer for that
        // attribute.
        if (data.isEmpty()) {
            GLES30.glDisableVertexAttribArray(loc)
            return
        }
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffers[loc])
        val fb = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        data.forEach { fb.put(it) }
        upload(GLES30.GL_ARRAY_BUFFER, fb.position(0), data.size * 4)
        GLES30.glEnableVertexAttribArray(loc)
        GLES30.glVertexAttribPointer(loc, size, GLES30.GL_FLOAT, false, 0, 0)
    }

    private fun upload(target: Int, b: Buffer, bytes: Int) =
        GLES30.glBufferData(target, bytes, b, GLES30.GL_STREAM_DRAW)
}
