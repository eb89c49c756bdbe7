package com.zenvotor.postbox.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A time of day at which the held notifications are delivered.
 */
@Entity(tableName = "digests")
data class DigestEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val hour: Int,
    val minute: Int,
    val enabled: Boolean = true
) {
    fun toMinutes() = hour * 60 + minute

    fun prettyTime() = String.format("%02d:%02d", hour, minute)
}
