package com.zenvotor.postbox.delivery

import android.content.Context
import android.preference.PreferenceManager

/**
 * The time of the delivery in progress, kept in the default shared preferences.
 */
object DigestTimePref {
    const val DIGEST_TIME_FROM_DELIVERY_KEY = "DIGEST_TIME_FROM_DELIVERY"
    private const val DELIVERY_LENGTH_MILLIS = 60 * 60 * 1000L

    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Stores now as the time of the delivery that has just arrived.
     */
    fun setDigestTimeFromDelivery(context: Context) =
        prefs(context).edit().putLong(DIGEST_TIME_FROM_DELIVERY_KEY, System.currentTimeMillis()).apply()

    /**
     * Keeps the stored delivery time; with none stored, the delivery starts now.
     */
    fun setDigestTime(context: Context) {
        if (!prefs(context).contains(DIGEST_TIME_FROM_DELIVERY_KEY)) setDigestTimeFromDelivery(context)
    }

    fun getDigestTime(context: Context) =
        prefs(context).getLong(DIGEST_TIME_FROM_DELIVERY_KEY, System.currentTimeMillis())

    /**
     * 0 when no delivery is stored, so that the postbox opens in plain holding mode.
     */
    fun getDigestEndTime(context: Context) =
        if (prefs(context).contains(DIGEST_TIME_FROM_DELIVERY_KEY)) getDigestTime(context) + DELIVERY_LENGTH_MILLIS else 0L

    fun clear(context: Context) = prefs(context).edit().remove(DIGEST_TIME_FROM_DELIVERY_KEY).apply()
}
