/*
 * Draws a translucent black layer over the whole screen with a hole cut where one tree map node
 * sits, so everything but that node is dimmed. The renderer calls set with the node and scroll
 * offset each frame while amt is above zero, then calls draw after its scrolled matrix is popped.
 * The geometry is rebuilt on every draw, so it follows the node's rotation and scrolling as they
 * animate.
 */
package com.zenvotor.postbox.visualiser.app

import com.zenvotor.postbox.visualiser.gl.GL
import com.zenvotor.postbox.visualiser.gl.Vao
import com.zenvotor.postbox.visualiser.gl.util.Util

class TutorialMask {
    var node: TreeMapNode? = null
    val vao: Vao =Vao()
    var amt=0F
    var scrollOffsetY = 0F
    operator fun set(node: TreeMapNode?, scrollOffsetY: Float) {
        this.node = node
        this.scrollOffsetY = scrollOffsetY
    }

    fun draw() {
        if (node != null && amt > 0) {
            val maskedNode = node
            val rectf = maskedNode!!.rectForDrawing
            val r = maskedNode.rotation
            val centre = rectf.centre()
            val tl = rectf.tl()
            val tr = rectf.tr()
            val bl = rectf.bl()
            val br = rectf.br()

            // Turns each corner about the centre by the node's rotation, so the hole matches the
            // tilted node.
            Util.rotateAboutPoint(tl,centre,r)
            Util.rotateAboutPoint(tr,centre,r)
            Util.rotateAboutPoint(bl,centre,r)
            Util.rotateAboutPoint(br,centre,r)


            // The mask is drawn outside the renderer's scroll translation, so the scroll is added
            // here by hand.
            tl.y += scrollOffsetY
            tr.y += scrollOffsetY
            bl.y += scrollOffsetY
            br.y += scrollOffsetY
            // Vertices 0 to 3 are the screen corners, and 4 to 7 are the hole corners in the order
            // tl, tr, br, bl.
            vao.clear()
            vao.addVertex(0F,0F)
            vao.addVertex(GL.width,0F)
            vao.addVertex(GL.width,GL.height)
            vao.addVertex(0F,GL.height)

            vao.addVertex(tl)
            vao.addVertex(tr)
            vao.addVertex(br)
            vao.addVertex(bl)
            // Eight triangles fill the frame between the screen edge and the hole, and none of
            // them covers the hole itself.
            vao.addIndices(arrayOf(0,1,5, 0,5,4 ,1,2,5, 5,2,6, 6,2,7, 7,2,3, 7,3,0, 7,0,4))

            GL.nothingShader.bind()
            // An amt of 1 gives an alpha of 0.5, so the screen is dimmed by half at most.
            GL.setColor(0f,0f,0f,amt*0.5f)
            vao.draw()
            GL.nothingShader.unbind()
        }
    }


}
