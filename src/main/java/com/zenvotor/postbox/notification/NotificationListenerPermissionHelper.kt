package com.zenvotor.postbox.notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object NotificationListenerPermissionHelper {
    /**
     * Whether the user has let Postbox's notification listener run.
     */
    fun listenerEnabled(context: Context) =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
}
