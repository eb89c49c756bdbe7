package com.zenvotor.postbox.visualiser.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.opengl.GLES30

import androidx.core.content.res.ResourcesCompat

import com.zenvotor.postbox.R
import com.zenvotor.postbox.visualiser.gl.Drawer
import com.zenvotor.postbox.visualiser.gl.GL
import com.zenvotor.postbox.visualiser.gl.GLRenderer
import com.zenvotor.postbox.visualiser.gl.Scroller
import com.zenvotor.postbox.visualiser.gl.Vao
import com.zenvotor.postbox.visualiser.gl.geom.Rectf
import com.zenvotor.postbox.visualiser.gl.util.Util

/**
 * Renders the scrolling tree map, its labels, border and tutorial mask, and routes touches to the
 * scroller or to PostboxAnimator.
 */
class PostboxGLRenderer(val context: Context, bgColour: Int) : GLRenderer(bgColour) {
    init {
        font = ResourcesCompat.getFont(context, R.font.karla_bold)
    }

    private val drawer = Drawer()
    private val scroller = Scroller()
    private lateinit var vao: Vao
    private val border = Border()
    private val fontSizeSp = 16f
    private val tutorialMask = TutorialMask()
    /**
     * -1 means no touch owns the scroller.
     */
    private var myTouch = -1 //used to make sure only the one touch is using the scroller

    override fun setup() {
        // Must be set before the font size below, which is in pixels: 16sp at a scaled density of
        // 2.0 gives 32px.
        PostboxAnimator.scaleDensity = context.resources.displayMetrics.scaledDensity
        Label.textRenderer.setFontSize(fontSizeSp * PostboxAnimator.scaleDensity)
        vao = Vao()
        drawer.setVao(vao)
    }

    override fun resized() {
        PostboxAnimator.glViewStarted()

        val startingRect = PostboxAnimator.getStartingRect()
        border.setup(startingRect)

        //This sets the tree map bounding rect to the starting rect
        PostboxAnimator.treeMap.set(startingRect)
        PostboxAnimator.treeMap.inset(TreeMapNode.insetAmt)


        // The scroll viewport runs from the digest rect's top to the bottom of the screen.
        scroller.set(
            0F,
            PostboxAnimator.getDigestRect().y,
            GL.width,
            GL.height - PostboxAnimator.getDigestRect().y
        )
        scroller.content = Rectf(
            0F,
            0F,
            GL.width,
            GL.height
        )
    }

    override fun update() {
        PostboxAnimator.update()

        //update the tree map so it goes to the animated rect, which may be the fullscreen or may
        //be somewhere inside the screen when we're inside the tree map
        val r = PostboxAnimator.getRect()
        // Margin on both sides, taken off the viewport height.
        val inset = PostboxAnimator.getMarginInPixels() * 2

        scroller.enabled = PostboxAnimator.scrollingEnabled
        scroller.set(
            0F, PostboxAnimator.getDigestRect().y, GL.width, GL.height - PostboxAnimator.getDigestRect().y - inset
        )
        // Scroll range follows the animated tree map height.
        scroller.content.height = r.height
        scroller.update()
        // Read after scroller.update() so the tree map, labels and mask all use this frame's
        // offset.
        TreeMapNode.scrollOffset = scroller.content.y

        PostboxAnimator.treeMap.update(r)
        //the border is just a rect following the tree map rect
        border.set(r)

        drawer.clear()
        PostboxAnimator.treeMap.draw(drawer)
        border.amt = PostboxAnimator.borderExplodeAmt

        tutorialMask.amt = PostboxAnimator.tutorialAmt.get()
        if (tutorialMask.amt > 0) {
            // The mask is drawn outside the scroller's translation, so it is given the offset to
            // apply itself.
            tutorialMask[PostboxAnimator.tutorialNode] = TreeMapNode.scrollOffset
        }
    }

    override fun draw() {

        GLES30.glClearColor(
            Color.red(bgColour) / 255f, Color.green(
                bgColour
            ) / 255f, Color.blue(bgColour) / 255f, 1f
        )
        // No depth buffer is used, so call order sets layering: tree map, labels, border, then
        // mask on top.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)

        GL.enableAlphaBlending()
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        if (PostboxAnimator.shouldDraw()) {

            // Everything up to popMatrix moves with the scrolled content.
            GL.pushMatrix()
            GL.translate(scroller.content.x, scroller.content.y)

            GL.colorShader.bind()
            GL.setColor(1f, 1f, 1f, 1f)
            vao.draw()
            GL.colorShader.unbind()

            drawLabels()

            border.draw()

            GL.popMatrix()

            //now draw tutorial stuff
            tutorialMask.draw()
        }
    }

    //TODO - cache this in tree map - when something is added or removed to it
    //the end of the linked list should be added here.
    //But beware of background rect...
    //Maybe the tree map should create a node that contains all the labels?
    fun drawLabels() {


        if (PostboxAnimator.labelAlpha.get() > 0F) {
            val nodes =
                PostboxAnimator.treeMap.collectNodes(true)

            // Premultiplied blending, matching the colour channels multiplied by a below.
            GL.enableAlphaBlending(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)

            GL.texShader.bind()
            GL.texShader.uniform("tex", 0)

            var a = PostboxAnimator.labelAlpha.get()

            //while zoomed, the label alpha fades out as the zoom amount grows
            if (TreeMapNode.zoomAmt > 0.005f) {
                // This replaces labelAlpha rather than scaling it. zoomAmt 0 to 0.1 maps to 1 to
                // 0, clamped, then halved: zoomAmt 0.05 gives a = 0.25, and 0.1 or more gives 0.
                a = 0.5f * Util.mapf(TreeMapNode.zoomAmt, 0F, 0.1F, 1F, 0F, true)
            }

            // Skip the loop when labels would be practically invisible.
            if (a > 0.005f) {
                for (node in nodes) {
                    GL.setColor(
                        node.textColor.r * a, node.textColor.g * a, node.textColor.b * a, a
                    )


                    node.drawLabelNoShaderBind()
                }
            }
            // Restore the default blend mode before the border is drawn.
            GL.enableAlphaBlending()

            GL.texShader.unbind()
        }
    }

    override fun touchDown(x: Float, y: Float, touchId: Int, touchCount: Int) {
        if (!PostboxAnimator.touchEnabled) return

        // Only the first finger down drives the scroller; later fingers are ignored until it
        // lifts.
        if (myTouch == -1) {
            myTouch = touchId
            scroller.touchDown(x, y, touchId)
        }
    }

    override fun touchMoved(x: Float, y: Float, touchId: Int, touchCount: Int) {
        if (!PostboxAnimator.touchEnabled) return

        if(touchId==myTouch){
            scroller.touchMoved(x, y, touchId)
        }
    }

    override fun touchUp(x: Float, y: Float, touchId: Int, touchCount: Int) {
        if (!PostboxAnimator.touchEnabled) return

        // A release counts as a tap only when no scroll is in progress. Subtracting content.y
        // turns screen y into tree map y.
        if (!scroller.isScrolling){
            if (PostboxAnimator.currState == PostboxAnimator.State.EXPLODE) {
                PostboxAnimator.selectRect(x, y - scroller.content.y)
            } else if (PostboxAnimator.currState == PostboxAnimator.State.ZOOM) {
                PostboxAnimator.setState(PostboxAnimator.State.EXPLODE)
            }
        }
        // Frees the scroller for the next touch.
        if(touchId==myTouch){
            scroller.touchUp(x, y, touchId)
            myTouch = -1
        }
    }

    override fun touchCanceled(x: Float, y: Float, touchId: Int, touchCount: Int) {
        if (!PostboxAnimator.touchEnabled) return
        // A cancel ends every touch, so the owning one frees the scroller as a release would.
        if (myTouch != -1) {
            scroller.touchUp(x, y, myTouch)
            myTouch = -1
        }
    }

    companion object Font {
        const val TAG = "PostboxGLRenderer"
        var font: Typeface? = null
    }

}
