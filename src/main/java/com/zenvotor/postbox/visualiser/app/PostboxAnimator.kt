/*
 * A singleton state machine drives a tree-map view of per-app notification counts through the
 * RESET, INTRO, OVERVIEW, EXPLODE and ZOOM states. Public calls such as explode(), overview() and
 * selectRect() go through setState, which records stateStartTime and starts AnimationParameter
 * animations. update() makes the automatic moves from RESET to INTRO to OVERVIEW and copies eased
 * parameter values into TreeMapNode's shared static fields. getRect() then builds the bounding
 * rectangle for the current state by interpolating between rectangles sized as fractions of the
 * screen. Layout needs a non-zero GL.width, so addNotifications organizes at once only when
 * GL.width is non-zero, and otherwise glViewStarted organizes later.
 */
package com.zenvotor.postbox.visualiser.app

import android.graphics.Color
import android.graphics.Point
import android.util.Log
import com.zenvotor.postbox.data.mainScope
import com.zenvotor.postbox.visualiser.VisualisationComponent
import com.zenvotor.postbox.visualiser.Visualiser
import com.zenvotor.postbox.visualiser.VisualiserListener
import com.zenvotor.postbox.visualiser.gl.GL
import com.zenvotor.postbox.visualiser.gl.geom.Rectf
import com.zenvotor.postbox.visualiser.gl.util.AnimationParameter
import com.zenvotor.postbox.visualiser.gl.util.Util
import java.lang.ref.WeakReference
import kotlin.math.floor
import kotlinx.coroutines.launch

object PostboxAnimator: Visualiser {
    val treeMap = TreeMap()
    enum class State { RESET, INTRO, OVERVIEW, EXPLODE, ZOOM }
    var initialDelay = 1f
        private set
    val treeMapInsertAmount = AnimationParameter()
    val explodeAmt = AnimationParameter()
    val labelAlpha = AnimationParameter()
    val zoomAmt = AnimationParameter()
    var currState = State.RESET
    /**
     * This is built lazily by getZoomRect unless setZoomRect supplies a rectangle first.
     */
    private lateinit var zoomRect: Rectf
    var borderExplodeAmt = 0f
    /**
     * Both flags are recomputed on every real state change and are true only in EXPLODE.
     */
    var touchEnabled = false
    var scrollingEnabled = false
    var stateStartTime = 0f
    var scaleDensity = 1f
    var organized = false
    private var notificationsAdded = false

    override fun removeApp(packageName: String) {
        val node = treeMap.findByPackageName(packageName)
        // This is checked before removal, while the node is still in the tree map.
        val needToMoveAway = node != null && node == TreeMapNode.zoomedNode
        // Remove the app we found with this package name, if it exists
        treeMap.removeByPackageName(packageName)
        // Rerun the algorithm
        digestRect = treeMap.organize(getDigestRect(true))
        // If we are currently zoomed into the app we just removed,
        // then the remaining nodes need to move away from it
        if (needToMoveAway) {
            // node!! cannot fail here, because needToMoveAway is true only when node is non-null.
            for (remaining in treeMap.collectNodes(true))
                remaining.moveAway(node!!)
        }
    }

    // Held weakly so the animator doesn't keep the listener alive
    private var listener = WeakReference<VisualiserListener>(null)

    override fun setListener(listener: VisualiserListener) {
        this.listener = WeakReference(listener)
    }

    override fun overview() {
        setState(State.OVERVIEW)
    }
    override fun explode() {
        setState(State.EXPLODE)
    }

    override fun reset() {
        setState(State.RESET)
    }

    override fun appUnClicked() {
        setState(State.EXPLODE)
    }

    override fun focusFirstAppForTutorial(): Point {
        // The first node in collectNodes(true) order is highlighted, and its centre is truncated
        // to whole pixels; with no nodes, tutorialNode is left unchanged and (0, 0) is returned.
        val node = treeMap.collectNodes(true)
        if (node.size > 0) {
            tutorialNode = node[0]
            tutorialAmt.animate(1f, 0.5f)
            val c = node[0].centre()
            return Point(c.x.toInt(), c.y.toInt())
        }
        Log.e("PostboxAnimator", "Can't do tutorial because there are no apps")
        return Point(0, 0)
    }

    override fun unfocusAppForTutorial() {
        tutorialAmt.animate(0f, 0.5f)
    }

    /**
     * Nodes are matched to new items by package name only, using the first match, so order does
     * not matter; a size mismatch, a quantity change or a node with no matching item all count as
     * a change.
     */
    fun haveNotificationsChanged(newNotifs: List<VisualisationComponent.VisualiserItem>):Boolean {
        val nodes = treeMap.collectNodes(true)
        if (nodes.size != newNotifs.size) {
            Log.e("PostboxAnimator", "new nodes are a different size to the old notifs")
            return true
        }
        for (nodeItem in nodes) { // for each node
            val node = nodeItem.appInfo.visualiserItem
            var found = false
            for (item in newNotifs) { // make sure it's notification quantity hasn't changed
                if (node.packageName != item.packageName) continue
                if (node.quantity != item.quantity) {
                    return true
                }
                found = true
                break
            }
            // A node without a matching notification means the set has changed
            if (!found) return true
        }
        return false
    }

    override fun addNotifications(items: List<VisualisationComponent.VisualiserItem>) {
        if (!haveNotificationsChanged(items)) {
            Log.e("PostboxAnimator", "Notifications haven't changed")
            return
        }
        // The map is rebuilt from scratch and organized is cleared, so glViewStarted lays it out
        // if GL.width is still 0.
        treeMap.clear()
        treeMap.build(items)
        notificationsAdded = true
        organized = false
        // Don't run the organize algorithm until we have loaded the width
        if (GL.width != 0) organize()
    }

    private fun makeItem(name: String, quantity: Int, color: Int): VisualisationComponent.VisualiserItem {
        val c = Color.valueOf(color)
        // Colour components are in 0..1, so an average above 0.6 picks black text and anything
        // darker keeps the other fixed colour; for example, yellow (1, 1, 0) averages 0.667 and
        // gets black, while red (1, 0, 0) averages 0.333.
        val avgLum = (c.red() + c.green() + c.blue()) / 3f
        var textColor = Color.valueOf(0xfffbf6ea.toInt())
        if (avgLum > 0.6) textColor = Color.valueOf(0xff000000.toInt())
        return VisualisationComponent.VisualiserItem(
            name, name, quantity, c, textColor)
    }

    fun selectRect(x:Float, y:Float) {
        // A hit zooms the node into the zoom rect and enters ZOOM, then the listener is told on
        // the main scope; a miss does nothing, and if the listener has been collected, no callback
        // happens.
        treeMap.hitTest(x, y)?.let {
            treeMap.zoom(it, getZoomRect())
            setState(State.ZOOM)
            // Notify the listener on the main scope
            mainScope.launch {
                listener.get()?.appClicked(it.appInfo.visualiserItem, it.androidRect)
            }
        }
    }

    var tutorialNode:TreeMapNode? = null
        private set
    val tutorialAmt = AnimationParameter(0f)

    fun glViewStarted() {
        if (!organized) organize()
        treeMap.collectNodes(true).forEach { it.recreateLabelTexture() }
    }

    fun organize() {
        // This returns early while nothing is sorted, leaving organized false so a later call can
        // retry.
        if (treeMap.sorted == null) return
        digestRect = treeMap.organize(getDigestRect(true))
        organized = true
    }

    /**
     * scaleDensity is truncated before scaling, so a density of 2.75 gives 2 * 16 = 32 px.
     */
    fun getMarginInPixels() = scaleDensity.toInt() * 16
    fun getTopMarginInPixels() = GL.height / 6

    /**
     * These next 3 methods create rectangles as fractions of the screen size
     */
    fun getStartingRect() : Rectf {
        // This is a square whose side is a third of the width, placed at x = side and centred
        // vertically; on a 1080x1920 screen it is 360x360 at (360, 780).
        val w = GL.width / 3
        return Rectf(w.toFloat(), (GL.height / 2) - (w / 2).toFloat(), w.toFloat(), w.toFloat())
    }

    fun getDefaultExpandedRectY() = getTopMarginInPixels().toFloat() + getMarginInPixels()
    /**
     * The height subtracts a further 7.5 margins below the expanded top edge.
     */
    fun getDefaultExpandedRectHeight() = GL.height - getDefaultExpandedRectY() -
            (getMarginInPixels() * 7.5f)

    fun getExpandedRect(): Rectf {
        // The height is width / 0.75, giving a 3:4 portrait box centred on screen; on 1080x1920
        // that is 756x1008 at (162, 456).
        val ww = GL.width * 0.7f
        val hh = ww / 0.75f
        return Rectf((GL.width - ww) / 2f, (GL.height - hh) / 2f, ww, hh)
    }

    fun setZoomRect(rect: Rectf) {
        zoomRect = rect
    }

    fun getZoomRect(): Rectf {
        // The default is computed once from the GL size at the first call and cached, so later
        // size changes don't alter it unless setZoomRect is called.
        if (!this::zoomRect.isInitialized) {
            zoomRect = Rectf().also {
                it.width = 0.86f * GL.width
                it.height = 0.62f * GL.height
                it.y = 0.19f * GL.height
                it.x = (GL.width - it.width) / 2f
            }
        }
        return zoomRect
    }

    fun getDefaultDigestRectHeight() = (GL.height - getTopMarginInPixels() - getMarginInPixels()).toFloat()

    private var digestRect = Rectf(0f, 0f, 0f, 0f)

    fun getDigestRect(forceReset:Boolean = false): Rectf {
        // A width of 0 means the rect was never built; forceReset rebuilds it from the current
        // margins, and organize stores the rect that the tree map returns.
        if (digestRect.width == 0f || forceReset)
            digestRect = Rectf(getMarginInPixels().toFloat(), getTopMarginInPixels().toFloat(),
                GL.width - getMarginInPixels() * 2f, getDefaultDigestRectHeight())
        return digestRect
    }

    fun setState(state:State) {
        // Repeating the current state is ignored, so running animations and stateStartTime are not
        // restarted.
        if (state == currState)
            return
        currState = state
        stateStartTime = GL.currTime
        when (state) {
            State.RESET -> {
                // RESET snaps every value to zero with set() instead of animating, and drops the
                // zoomed node.
                TreeMapNode.zoomAmt = 0f
                borderExplodeAmt = 0f
                TreeMapNode.populateAmt = 0f
                TreeMapNode.explodeAmt = 0f
                labelAlpha.set(0f)
                explodeAmt.set(0f)
                zoomAmt.set(0f)
                TreeMapNode.zoomedNode = null

            }
            State.INTRO -> {
                // The intro duration grows with the number of nodes, mapped from the range 8 to 50
                // onto 2 to 3.
                val duration = Util.mapf(treeMap.size().toFloat(), 8f, 50f, 2f, 3f, true)
                treeMapInsertAmount.animate(0f, 1f, duration)
                TreeMapNode.populateAmt = 0f
            }
            State.OVERVIEW -> {
                explodeAmt.animate(0f, 0.5f)
                zoomAmt.animate(0f, 0.5f)
                labelAlpha.animate(0f, 0f, 0.2f)
            }
            State.EXPLODE -> {
                explodeAmt.animate(1f, 1f)
                labelAlpha.animateDelayed(1f, 0.5f, 1f)
                zoomAmt.animate(0f, 1f)
                TreeMapNode.zoomAmt = 0f
            }
            State.ZOOM -> {
                zoomAmt.animate(1f, 1f)
            }
        }
        touchEnabled = state == State.EXPLODE
        scrollingEnabled = state == State.EXPLODE
    }

    fun shouldDraw() = !treeMap.isEmpty()

    fun smoothStairs(v:Float):Float {
        // The integer part is kept and only the fractional part is eased, so the value climbs in
        // steps that each ease out; 2.5 becomes 2 + easeOutCubic(0.5).
        val fl = floor(v)
        return fl + Util.easeOutCubic(v-fl)
    }

    fun update() {
        val stateTimeElapsed = GL.currTime - stateStartTime
        // The insert amount (0..1) times the node count gives how many nodes are populated, each
        // node's arrival eased by smoothStairs.
        TreeMapNode.populateAmt = smoothStairs(treeMapInsertAmount.get() * TreeMapNode.count)

        // When the zoom is still fully in but now targets 0, the zoomed node is cleared.
        if (zoomAmt.position >= 1f && zoomAmt.to == 0f) {
            TreeMapNode.zoomedNode = null
        }

        when (currState) {
            State.RESET -> {
                // RESET waits initialDelay past stateStartTime before starting the intro.
                if (stateTimeElapsed > initialDelay)
                    setState(State.INTRO)
            }
            State.INTRO -> {
                if (treeMapInsertAmount.get() >= 1) {
                    setState(State.OVERVIEW)
                }
            }
            State.OVERVIEW -> {
                // OVERVIEW and EXPLODE copy the same eased values into the shared node fields.
                TreeMapNode.explodeAmt = explodeAmt.easeOutCubic
                borderExplodeAmt = TreeMapNode.explodeAmt
                TreeMapNode.zoomAmt = zoomAmt.easeOutCubic
            }
            State.EXPLODE -> {
                TreeMapNode.explodeAmt = explodeAmt.easeOutCubic
                borderExplodeAmt = TreeMapNode.explodeAmt
                TreeMapNode.zoomAmt = zoomAmt.easeOutCubic
            }
            State.ZOOM -> {
                TreeMapNode.zoomAmt = zoomAmt.easeOutCubic
                // In ZOOM, explode falls as zoom rises, so the two always add up to 1.
                TreeMapNode.explodeAmt = 1f - TreeMapNode.zoomAmt
            }
        }
    }

    fun getRect(): Rectf {
        return when (currState) {
            State.RESET -> getStartingRect()

            State.INTRO -> {
                // populateAmt is turned into a fraction of the node count; for example, 5 of 10
                // nodes puts the rect halfway from the start rect to the expanded rect.
                val mapVal = Util.mapf(TreeMapNode.populateAmt, 0f, TreeMapNode.count.toFloat(), 0f, 1f, true)
                Rectf.interpolate(getStartingRect(), getExpandedRect(), mapVal)
            }
            State.OVERVIEW -> {
                Rectf.interpolate(getExpandedRect(), getDigestRect(), TreeMapNode.explodeAmt)
            }
            State.EXPLODE -> {
                // EXPLODE moves the rect on time elapsed over one unit, eased, rather than on
                // explodeAmt.
                val timeElapsed = GL.currTime - stateStartTime
                var mapVal = Util.mapf(timeElapsed, 0f, 1f, 0f, 1f, true)
                mapVal = Util.easeOutCubic(mapVal)
                Rectf.interpolate(getExpandedRect(), getDigestRect(), mapVal)
            }
            State.ZOOM -> {
                // ZOOM keeps the digest rect, and the zoom itself is applied through
                // TreeMapNode.zoomAmt.
                getDigestRect()
            }
        }
    }
}
