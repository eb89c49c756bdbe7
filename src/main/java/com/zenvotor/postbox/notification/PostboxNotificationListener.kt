/*
 * Receives each notification the system posts, skips Postbox's own, and stores the package, title,
 * text and post time as a row. The insert runs on databaseScope, so the callback returns without
 * waiting for the database.
 */
package com.zenvotor.postbox.notification

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.zenvotor.postbox.data.NotificationEntity
import com.zenvotor.postbox.data.PostboxDB
import com.zenvotor.postbox.data.databaseScope
import kotlinx.coroutines.launch

/**
 * Stores every notification posted by another app, to be delivered at the digest times.
 */
class PostboxNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Without this check, the confirmation and delivery notices would be held too.
        if (sbn.packageName == packageName) return
        val extras = sbn.notification.extras
        // A missing title or text becomes an empty string. postTime is what the digest-time
        // queries compare against.
        val notification = NotificationEntity(
            packageName = sbn.packageName,
            title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "",
            text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "",
            postTime = sbn.postTime
        )
        databaseScope.launch {
            PostboxDB.getInstance(applicationContext).notificationDao().insert(notification)
        }
    }
}
