/*
 * Robolectric tests of the notification visualiser. The first test drives the global
 * PostboxAnimator through a PostboxGLSurfaceView. It advances the main looper by fixed
 * milliseconds to step through the animation states, sends touches to select and scroll, then
 * removes an app and runs the tutorial focus. The second test builds a TreeMap directly and checks
 * its layout and hit testing. Both use assertTiles to check that node areas match their share of
 * the quantities, stay inside the layout rectangle and do not overlap.
 */
package com.zenvotor.postbox.visualiser

import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import com.zenvotor.postbox.visualiser.app.PostboxAnimator
import com.zenvotor.postbox.visualiser.app.PostboxAnimator.State
import com.zenvotor.postbox.visualiser.app.PostboxGLSurfaceView
import com.zenvotor.postbox.visualiser.app.TreeMap
import com.zenvotor.postbox.visualiser.app.TreeMapNode
import com.zenvotor.postbox.visualiser.gl.geom.Rectf
import java.time.Duration
import kotlin.math.max
import kotlin.math.min
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VisualiserTest {
    /**
     * Advances the main looper clock, running any frame callbacks and queued events that fall due
     * within ms.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Uses the package for both name arguments, with quantity n and a red colour.
     */
    private fun item(pkg: String, n: Int) = VisualisationComponent.VisualiserItem(pkg, pkg, n, Color.valueOf(Color.RED))
    private fun qty(n: TreeMapNode) = n.appInfo.visualiserItem.quantity

    /** Areas in proportion to quantity filling r, inside r, no two overlapping. */
    private fun assertTiles(nodes: List<TreeMapNode>, r: Rectf) {
        // Worked case: a 600x400 rectangle (area 240000) with total quantity 24 gives a quantity-6
        // node an area of 60000. The tolerance is 1e-4 of the area, which is 24 here.
        val total = nodes.sumOf { qty(it) }
        for (n in nodes) {
            assertEquals(r.width * r.height * qty(n) / total, n.width * n.height, r.width * r.height * 1e-4f)
            assertTrue(n.x >= r.x - 0.5f && n.y >= r.y - 0.5f && n.x + n.width <= r.x + r.width + 0.5f && n.bottom() <= r.bottom() + 0.5f)
            // Two nodes count as overlapping only if they overlap by more than 0.5 on both axes,
            // so tiles that merely share an edge pass.
            for (m in nodes) if (m !== n) assertFalse(min(n.x + n.width, m.x + m.width) - max(n.x, m.x) > 0.5f &&
                min(n.bottom(), m.bottom()) - max(n.y, m.y) > 0.5f)
        }
    }

    @Test
    fun j10_glViewAnimatesExplodesZoomsOnTapAndRemovesApps() {
        val clicked = mutableListOf<VisualisationComponent.VisualiserItem>()
        val listener = object : VisualiserListener {
            override fun appClicked(item: VisualisationComponent.VisualiserItem, location: Rect) { clicked += item }
        }
        val view = PostboxGLSurfaceView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        // Every event has down time and event time 0, so the touch code sees no time pass between
        // them.
        fun touch(action: Int, x: Float, y: Float) = view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // Gives the view a 1080x1920 size, so the renderer gets a surface size and draws frames.
        view.layout(0, 0, 1080, 1920)
        view.onResume()
        idle(16)
        val items = listOf(item("three", 3), item("five", 5), item("one", 1))
        // PostboxAnimator is a global object, so its tree map is cleared to drop nodes left from
        // earlier runs.
        PostboxAnimator.treeMap.clear()
        PostboxAnimator.currState = State.ZOOM // so reset() starts RESET's clock now
        PostboxAnimator.reset()
        PostboxAnimator.setListener(listener)
        PostboxAnimator.addNotifications(items)
        idle(16)
        assertEquals(State.RESET, PostboxAnimator.currState)
        // The timing checks require RESET to become INTRO within about 1.1 s, and OVERVIEW to
        // follow within about 2.1 s more.
        idle(1100)
        assertEquals(State.INTRO, PostboxAnimator.currState)
        idle(2100)
        assertEquals(State.OVERVIEW, PostboxAnimator.currState)

        // Explode is queued through the view, so it runs on the same looper as the frames.
        view.queueEvent { PostboxAnimator.explode() }
        idle(1100)
        assertEquals(State.EXPLODE, PostboxAnimator.currState)
        assertTrue(PostboxAnimator.touchEnabled)
        val nodes = PostboxAnimator.treeMap.collectNodes(true)
        // Nodes come out largest quantity first: 5, 3, 1.
        assertEquals(listOf(5, 3, 1), nodes.map { qty(it) })
        val tm = PostboxAnimator.treeMap
        val digest = PostboxAnimator.getDigestRect()
        assertTrue(tm.x >= digest.x && tm.y >= digest.y && tm.x + tm.width <= digest.x + digest.width && tm.bottom() <= digest.bottom())
        assertTiles(nodes, tm)

        // The centre of the largest node, which belongs to "five", is items[1].
        val c = nodes[0].centre()
        touch(MotionEvent.ACTION_DOWN, c.x, c.y)
        touch(MotionEvent.ACTION_UP, c.x, c.y)
        idle(16)
        assertEquals(State.ZOOM, PostboxAnimator.currState)
        assertEquals(listOf(items[1]), clicked)
        view.queueEvent { PostboxAnimator.appUnClicked() }
        idle(16)
        assertEquals(State.EXPLODE, PostboxAnimator.currState)
        // A 200-pixel drag counts as a scroll: no click is reported and the state stays EXPLODE.
        touch(MotionEvent.ACTION_DOWN, c.x, c.y)
        touch(MotionEvent.ACTION_MOVE, c.x, c.y - 200)
        touch(MotionEvent.ACTION_UP, c.x, c.y - 200)
        idle(16)
        assertEquals(State.EXPLODE, PostboxAnimator.currState)
        assertEquals(1, clicked.size)
        // A cancelled scroll frees the scroller, so the next tap still selects.
        touch(MotionEvent.ACTION_DOWN, c.x, c.y)
        touch(MotionEvent.ACTION_MOVE, c.x, c.y - 200)
        touch(MotionEvent.ACTION_CANCEL, c.x, c.y - 200)
        // After ACTION_CANCEL, a fresh tap must select again, which raises the click count to two.
        touch(MotionEvent.ACTION_DOWN, c.x, c.y)
        touch(MotionEvent.ACTION_UP, c.x, c.y)
        idle(16)
        assertEquals(2, clicked.size)
        view.queueEvent { PostboxAnimator.appUnClicked() }
        idle(16)

        // Adding the same items again must keep the existing node objects, in the same order.
        PostboxAnimator.addNotifications(items)
        PostboxAnimator.treeMap.collectNodes(true).forEachIndexed { i, n -> assertSame(nodes[i], n) }
        // Removing "one" leaves two nodes, which must again tile the same tree map rectangle.
        view.queueEvent { PostboxAnimator.removeApp("one") }
        idle(16)
        assertNull(PostboxAnimator.treeMap.findByPackageName("one"))
        assertEquals(listOf(5, 3), PostboxAnimator.treeMap.collectNodes(true).map { qty(it) })
        assertTiles(PostboxAnimator.treeMap.collectNodes(true), tm)

        val first = PostboxAnimator.treeMap.collectNodes(true)[0].centre()
        // The returned point is the first node's centre with each coordinate truncated to an int.
        assertEquals(Point(first.x.toInt(), first.y.toInt()), PostboxAnimator.focusFirstAppForTutorial())
        idle(600)
        // tutorialAmt must reach exactly 1 within 600 ms of focusing, and return to 0 within 600
        // ms of unfocusing.
        assertEquals(1f, PostboxAnimator.tutorialAmt.get(), 0f)
        PostboxAnimator.unfocusAppForTutorial()
        idle(600)
        assertEquals(0f, PostboxAnimator.tutorialAmt.get(), 0f)
        // Stops the repeating frame callback on the main looper.
        view.onPause()
    }

    @Test
    fun treeMapIsSquarifiedLargestFirstAndHitTested() {
        val tm = TreeMap()
        // Quantities 1, 6, 2, 4, 6, 3 and 2 for p0 to p6, a total of 24, given unsorted.
        tm.build(listOf(1, 6, 2, 4, 6, 3, 2).mapIndexed { i, n -> item("p$i", n) })
        val r = Rectf(0, 0, 600, 400)
        tm.organize(r)
        val nodes = tm.collectNodes(true)
        assertEquals(listOf(6, 6, 4, 3, 2, 2, 1), nodes.map { qty(it) })
        assertTiles(nodes, r)
        for (n in nodes) {
            // Every tile's long side must be less than three times its short side.
            assertTrue(max(n.width / n.height, n.height / n.width) < 3f)
            assertSame(n, tm.hitTest(n.centre().x, n.centre().y))
        }
        // x = 650 lies outside the 600-wide rectangle, so no node is hit.
        assertNull(tm.hitTest(650f, 100f))

        // Removes p1, one of the two quantity-6 nodes. The map is reorganized before the remaining
        // six nodes are checked.
        tm.removeByPackageName("p1")
        tm.organize(r)
        assertNull(tm.findByPackageName("p1"))
        assertEquals(6, tm.size())
        assertTiles(tm.collectNodes(true), r)
    }
}
