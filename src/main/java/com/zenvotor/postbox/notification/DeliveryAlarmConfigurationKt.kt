@file:JvmName("DeliveryAlarmConfigurationKt")

package com.zenvotor.postbox.notification

/**
 * This key is written when an alarm is scheduled and read back in DeliveryAlarmReceiver.
 */
const val DIGEST_ID = "DIGEST_ID"
