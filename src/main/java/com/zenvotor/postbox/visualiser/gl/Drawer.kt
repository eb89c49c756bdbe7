/*
 * Appends geometry to the Vao given by setVao, which must be called before clear or rect.
 */
package com.zenvotor.postbox.visualiser.gl

import android.graphics.Color
import com.zenvotor.postbox.visualiser.gl.geom.Rectf
import com.zenvotor.postbox.visualiser.gl.util.Util

/**
 * Fills a Vao with coloured rectangles, each rotated about its centre.
 */
class Drawer {
    private lateinit var vao: Vao

    fun setVao(vao: Vao) {
        this.vao = vao
    }

    fun clear() = vao.clear()

    /**
     * Adds four corners rotated about the centre, each with the same colour, then two triangles
     * indexed from s, the vertex count before this rect. With 4 vertices already present, the
     * indices are 4, 5, 6, 6, 7, 4.
     */
    fun rect(rect: Rectf, degrees: Float, colour: Color) {
        val s = vao.numVertices
        val centre = rect.centre()
        for (v in listOf(rect.tl(), rect.tr(), rect.br(), rect.bl())) {
            Util.rotateAboutPoint(v, centre, degrees)
            vao.addVertex(v)
            vao.addColour(colour.red(), colour.green(), colour.blue(), colour.alpha())
        }
        vao.addIndices(arrayOf(s, s + 1, s + 2, s + 2, s + 3, s))
    }
}
