package com.zenvotor.postbox.visualiser.app

import android.graphics.Rect
import com.zenvotor.postbox.visualiser.VisualisationComponent
import com.zenvotor.postbox.visualiser.gl.GL
import com.zenvotor.postbox.visualiser.gl.geom.Rectf
import glm_.glm
import glm_.vec2.Vec2
import java.util.Random
import kotlin.math.max

/**
 * One app in the tree map. The node's own rect is its laid-out place in the tree map;
 * [rectForDrawing] adds the populate, explode and zoom animations.
 */
class TreeMapNode(val appInfo: AppInfo) : Rectf() {
    class AppInfo(val visualiserItem: VisualisationComponent.VisualiserItem)
    class Rgb(val r: Float, val g: Float, val b: Float)

    val colour = appInfo.visualiserItem.colour
    val textColor = appInfo.visualiserItem.textColor.let { Rgb(it.red(), it.green(), it.blue()) }
    val label = Label(appInfo.visualiserItem.appName)
    /** Place as a fraction of the organized rect, so the node follows the animated tree map rect. */
    val unit = Rectf()
    val rectForDrawing = Rectf()
    private var zoomRect = Rectf()
    private var away = Vec2()
    /** Tilt in degrees at full explode, fixed per app. */
    private val tilt = Random(appInfo.visualiserItem.packageName.hashCode().toLong()).nextFloat() * 8f - 4f
    var rotation = 0f
        private set

    /** On-screen rect, scroll included. */
    val androidRect get() = rectForDrawing.let {
        val y = it.y + scrollOffset
        Rect(it.x.toInt(), y.toInt(), (it.x + it.width).toInt(), (y + it.height).toInt())
    }

    /** Places the node in r and applies the animations; index is its place in the populate order. */
    fun update(r: Rectf, index: Int) {
        set(r.x + unit.x * r.width, r.y + unit.y * r.height, unit.width * r.width, unit.height * r.height)
        val grow = (populateAmt - index).coerceIn(0f, 1f)
        rectForDrawing.set(this)
        rectForDrawing.inset(insetAmt)
        val c = rectForDrawing.centre()
        rectForDrawing.set(Rectf.interpolate(Rectf(c.x, c.y, 0, 0), rectForDrawing, grow))
        if (this == zoomedNode) {
            val target = Rectf(zoomRect.x, zoomRect.y - scrollOffset, zoomRect.width, zoomRect.height)
            rectForDrawing.set(Rectf.interpolate(rectForDrawing, target, zoomAmt))
        } else {
            rectForDrawing.x += away.x * zoomAmt
            rectForDrawing.y += away.y * zoomAmt
        }
        rotation = tilt * explodeAmt
        label.position(rectForDrawing.centre(),
            if (rectForDrawing.height > rectForDrawing.width) Label.VERTICAL else Label.HORIZONTAL)
    }

    fun zoomTo(rect: Rectf) {
        zoomRect = rect
    }

    /** While zoomed, this node is pushed off screen, away from node. */
    fun moveAway(node: TreeMapNode) {
        away = glm.normalize(centre() - node.centre()) * max(GL.width, GL.height).toFloat()
    }

    fun recreateLabelTexture() {
        Label.textRenderer.render(label.text, label.tex)
        label.createVao()
    }

    fun drawLabelNoShaderBind() = label.drawNoShaderBind(rotation)

    companion object {
        var populateAmt = 0f
        var explodeAmt = 0f
        var zoomAmt = 0f
        var zoomedNode: TreeMapNode? = null
        var scrollOffset = 0f
        var count = 0
        var insetAmt = 2f
    }
}
