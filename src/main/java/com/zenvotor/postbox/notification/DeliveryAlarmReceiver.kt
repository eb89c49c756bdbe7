/*
 * Handles a digest alarm broadcast by loading the digest named in its extra. If that digest is
 * still enabled, it posts the confirmation and delivery notifications and updates the digest time
 * preference.
 */
package com.zenvotor.postbox.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.zenvotor.postbox.data.PostboxDB
import com.zenvotor.postbox.data.databaseScope
import com.zenvotor.postbox.delivery.DigestTimePref

import kotlinx.coroutines.launch

class DeliveryAlarmReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        if (context == null || intent == null) {
           return
        }

        // getInt yields 0 when the key is absent, so this returns only when the intent has no
        // extras at all.
        val digestId = intent.extras?.getInt(DIGEST_ID) ?: return

        databaseScope.launch {
            val db = PostboxDB.getInstance(context) ?: return@launch
            val entity = db.digestDao()?.get(digestId) ?: return@launch
            val digestTimePretty = entity.prettyTime()

            // A digest disabled after its alarm was scheduled fires silently here.
            if (entity.enabled) {
                NotificationDispatch.sendConfirmationNotification(context)
                NotificationDispatch.sendDeliveryNotification(context, digestTimePretty)
                DigestTimePref.setDigestTimeFromDelivery(context)
            }
        }
    }
}
