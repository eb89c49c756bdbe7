/*
 * A pager overlay for one app's notifications. show sets the title and colours, fills a horizontal
 * RecyclerView that snaps one page at a time, records the start page and can fade in. A vertical
 * swipe takes a page out of the adapter and deletes its row on databaseScope. When the last page
 * goes, the package is reported through onRemoveApps, and the viewer dismisses itself, which fires
 * onClose. The owner can read showing, currentPosition and contentRect.
 */
package com.zenvotor.postbox.notification

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.zenvotor.postbox.R
import com.zenvotor.postbox.data.NotificationEntity
import com.zenvotor.postbox.data.PostboxDB
import com.zenvotor.postbox.data.databaseScope
import com.zenvotor.postbox.visualiser.gl.geom.Rectf
import kotlinx.coroutines.launch

/**
 * Shows one app's notifications, one a page. A notification swiped up or down is deleted.
 */
class NotificationViewerComponent(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val content: View
    private val title: TextView
    private val pages: RecyclerView
    /**
     * Null until the first show, so a swipe before that does nothing.
     */
    private var adapter: NotificationDialogAdapter? = null
    /**
     * Default no-ops let the owner leave either callback unset.
     */
    private var onClose: () -> Unit = {}
    private var onRemoveApps: (String) -> Unit = {}

    var showing = false
        private set
    /**
     * Updated when a scroll settles and when show sets the start page.
     */
    var currentPosition = 0
        private set

    /**
     * The content area, in the coordinates of the visualiser beneath this view.
     */
    val contentRect get() = Rectf(x + content.x, y + content.y, content.width, content.height)

    init {
        // Inflates into this FrameLayout, so the findViewById calls below find its children.
        inflate(context, R.layout.component_notification_viewer, this)
        content = findViewById(R.id.viewer_content)
        title = findViewById(R.id.viewer_title)
        findViewById<View>(R.id.viewer_close).setOnClickListener { dismiss() }
        pages = findViewById<RecyclerView>(R.id.viewer_pages).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            PagerSnapHelper().attachToRecyclerView(this)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Once snapped, one page fills the view and its index is stored. When no item
                    // is fully visible, the call returns RecyclerView.NO_POSITION, which is -1.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) currentPosition =
                        (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                }
            })
        }
        // No drag directions and only vertical swipes, so horizontal drags stay with the pager.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP or ItemTouchHelper.DOWN) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) =
                removeNotification(viewHolder.adapterPosition)
        }).attachToRecyclerView(pages)
        // INVISIBLE rather than GONE keeps the view laid out, so contentRect has sizes before the
        // first show.
        visibility = View.INVISIBLE
    }

    fun setOnCloseListener(listener: () -> Unit) {
        onClose = listener
    }

    fun setOnRemoveAppsListener(listener: (String) -> Unit) {
        onRemoveApps = listener
    }

    fun show(
        label: String,
        color: Int,
        textColor: Int,
        notifications: MutableList<NotificationEntity>,
        page: Int,
        animate: Boolean
    ) {
        title.text = label
        title.setTextColor(textColor)
        content.setBackgroundColor(color)
        // Each show builds a new adapter over the given list.
        adapter = NotificationDialogAdapter(notifications, textColor)
        pages.adapter = adapter
        pages.scrollToPosition(page)
        // Set directly because the scroll listener updates it only when a scroll settles.
        currentPosition = page
        visibility = View.VISIBLE
        showing = true
        if (animate) {
            // Alpha is reset to 0 so the fade always starts from transparent.
            alpha = 0f
            animate().alpha(1f).setDuration(200).start()
        }
    }

    fun dismiss() {
        visibility = View.INVISIBLE
        showing = false
        // Runs on the close button, on the last removal, and on any outside call.
        onClose()
    }

    private fun removeNotification(position: Int) {
        val adapter = adapter ?: return
        // The entity is read before removal, so the delete and the package name still have it.
        val notification = adapter.notifications[position]
        adapter.remove(position)
        databaseScope.launch {
            // Room's live query then emits again, so DigestViewModel's groups update.
            PostboxDB.getInstance(context).notificationDao().delete(notification)
        }
        // Read after adapter.remove: when the last page goes, the app is reported and the viewer
        // closes.
        if (adapter.notifications.isEmpty()) {
            onRemoveApps(notification.packageName)
            dismiss()
        }
    }
}
