package com.zenvotor.postbox.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A notification held by Postbox, posted by another app at [postTime] (epoch millis).
 */
@Entity(tableName = "notifications")
data class NotificationEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val packageName: String,
    val title: String,
    val text: String,
    val postTime: Long
)
