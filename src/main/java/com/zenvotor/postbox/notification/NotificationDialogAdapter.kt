/*
 * Shows notification entities in a RecyclerView, one text row per entity in a single adapter-wide
 * color, and lets the caller drop a row by position.
 */
package com.zenvotor.postbox.notification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenvotor.postbox.R
import com.zenvotor.postbox.data.NotificationEntity

internal class NotificationDialogAdapter(val notifications: MutableList<NotificationEntity>, val textColor: Int)
    : RecyclerView.Adapter<NotificationDialogAdapter.NotificationDialogViewHolder>() {

    class NotificationDialogViewHolder(view: View): RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationDialogViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dialog_notification, parent, false)
        return NotificationDialogViewHolder(view)
    }

    override fun getItemCount(): Int = notifications.size

    override fun onBindViewHolder(holder: NotificationDialogViewHolder, position: Int) {
        val notification = notifications[position]
        holder.itemView.findViewById<TextView>(R.id.notification_text).apply {
            // Trimming drops the blank-line separator when one part is empty: title "" and text
            // "Hi" show as "Hi".
            text = "${notification.title}\n\n${notification.text}".trim()
        }
        holder.itemView.findViewById<TextView>(R.id.notification_text).setTextColor(textColor)
    }

    /**
     * Removes the entry from the list passed to the constructor, then tells RecyclerView to
     * animate that row out. position must be a valid index, or removeAt throws.
     */
    fun remove(position: Int) {
        notifications.removeAt(position)
        notifyItemRemoved(position)
    }
}
