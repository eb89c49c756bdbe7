/*
 * Posts Postbox's own notifications through one helper that makes sure the low-importance channel
 * exists, then notifies under a fixed id. The confirmation uses 1 and the delivery uses 2, so a
 * new notice replaces the earlier one of its kind. Only the delivery notice has a tap action, and
 * it opens MainActivity.
 */
package com.zenvotor.postbox.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zenvotor.postbox.MainActivity
import com.zenvotor.postbox.R

/**
 * Postbox's own notifications, on a channel of their own.
 */
object NotificationDispatch {
    private const val CHANNEL_ID = "postbox"
    private const val CONFIRMATION_ID = 1
    private const val DELIVERY_ID = 2

    private fun post(context: Context, id: Int, text: String, intent: PendingIntent? = null) {
        val manager = NotificationManagerCompat.from(context)
        // Creating a channel that already exists does nothing, so calling this before every notify
        // is harmless and covers the first post.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        // Auto-cancel is on only when there is a tap action. A confirmation therefore stays until
        // it is cleared.
        manager.notify(
            id,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(intent != null)
                .build()
        )
    }

    fun sendConfirmationNotification(context: Context, isOnboarding: Boolean = false) = post(
        context, CONFIRMATION_ID,
        context.getString(if (isOnboarding) R.string.confirmation_onboarding_text else R.string.confirmation_text)
    )

    /**
     * Tapping it opens the postbox with "DELIVERY_EXTRA_KEY", which starts the delivery.
     */
    fun sendDeliveryNotification(context: Context, prettyTime: String) {
        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, so its onCreate sees no
        // saved state and passes this extra to the navigation graph.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("DELIVERY_EXTRA_KEY", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        post(
            context, DELIVERY_ID, context.getString(R.string.delivery_text, prettyTime),
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        )
    }

    /**
     * Cancels only the delivery notice and leaves the confirmation.
     */
    fun clearPostboxNotifications(context: Context) = NotificationManagerCompat.from(context).cancel(DELIVERY_ID)

    fun clearAllPostboxNotifications(context: Context) = NotificationManagerCompat.from(context).cancelAll()
}
