package com.zenvotor.postbox.visualiser.app

import com.zenvotor.postbox.visualiser.VisualisationComponent
import com.zenvotor.postbox.visualiser.gl.Drawer
import com.zenvotor.postbox.visualiser.gl.geom.Rectf
import kotlin.math.max
import kotlin.math.min

/**
 * Squarified tree map of the apps: each node's area is in proportion to its quantity. The tree
 * map's own rect is where the nodes are drawn; it follows the animated rect given to [update].
 */
class TreeMap : Rectf() {
    /** The nodes, largest first; null until built. */
    var sorted: List<TreeMapNode>? = null
        private set

    fun build(items: List<VisualisationComponent.VisualiserItem>) {
        sorted = items.map { TreeMapNode(TreeMapNode.AppInfo(it)) }.sortedByDescending { quantity(it) }
        TreeMapNode.count = size()
    }

    fun clear() {
        sorted = null
        TreeMapNode.count = 0
    }

    fun size() = sorted?.size ?: 0
    fun isEmpty() = size() == 0

    /** The leaf nodes (here every node is a leaf), largest first. */
    fun collectNodes(leaves: Boolean): List<TreeMapNode> = sorted ?: emptyList()

    fun findByPackageName(packageName: String) =
        sorted?.firstOrNull { it.appInfo.visualiserItem.packageName == packageName }

    fun removeByPackageName(packageName: String) {
        sorted = sorted?.filter { it.appInfo.visualiserItem.packageName != packageName }
        TreeMapNode.count = size()
    }

    /** The node containing x, y (tree map coordinates), if any. */
    fun hitTest(x: Float, y: Float) = collectNodes(true).firstOrNull {
        x >= it.x && x < it.x + it.width && y >= it.y && y < it.bottom()
    }

    /** node grows to rect while the others move away from it. */
    fun zoom(node: TreeMapNode, rect: Rectf) {
        TreeMapNode.zoomedNode = node
        node.zoomTo(rect)
        for (n in collectNodes(true)) if (n != node) n.moveAway(node)
    }

    /**
     * Lays the nodes out in rect as a squarified tree map: rows along the shorter side of the
     * free space grow while that keeps their worst aspect ratio from getting worse.
     */
    fun organize(rect: Rectf): Rectf {
        val nodes = sorted ?: return rect
        val scale = rect.width * rect.height / nodes.sumOf { quantity(it) }
        val free = Rectf(rect.x, rect.y, rect.width, rect.height)
        var row = ArrayList<TreeMapNode>()
        fun worst(r: List<TreeMapNode>): Float {
            val side = min(free.width, free.height)
            val sum = r.sumOf { quantity(it) } * scale
            return r.maxOf { val a = quantity(it) * scale; max(side * side * a / (sum * sum), sum * sum / (side * side * a)) }
        }
        fun place() {
            val sum = row.sumOf { quantity(it) } * scale
            val across = free.width >= free.height
            val thick = sum / if (across) free.height else free.width
            var pos = if (across) free.y else free.x
            for (n in row) {
                val len = quantity(n) * scale / thick
                if (across) n.set(free.x, pos, thick, len) else n.set(pos, free.y, len, thick)
                n.unit.set((n.x - rect.x) / rect.width, (n.y - rect.y) / rect.height,
                    n.width / rect.width, n.height / rect.height)
                pos += len
            }
            if (across) free.set(free.x + thick, free.y, free.width - thick, free.height)
            else free.set(free.x, free.y + thick, free.width, free.height - thick)
            row = ArrayList()
        }
        for (n in nodes) {
            if (row.isNotEmpty() && worst(row + n) > worst(row)) place()
            row.add(n)
        }
        if (row.isNotEmpty()) place()
        return rect
    }

    /** Follows r (inset by the node gap) and applies the populate, explode and zoom amounts. */
    fun update(r: Rectf) {
        set(r)
        inset(TreeMapNode.insetAmt)
        collectNodes(true).forEachIndexed { i, n -> n.update(this, i) }
    }

    fun draw(drawer: Drawer) {
        for (n in collectNodes(true)) drawer.rect(n.rectForDrawing, n.rotation, n.colour)
    }

    private fun quantity(n: TreeMapNode) = n.appInfo.visualiserItem.quantity
}
