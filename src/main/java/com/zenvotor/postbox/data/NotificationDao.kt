/*
 * Room access to held notifications, cut off at a digest time in epoch millis, so a notification
 * posted after that time is neither listed nor deleted.
 */
package com.zenvotor.postbox.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface NotificationDao {
    /**
     * The notifications posted at or before [digestTime], oldest first.
     */
    @Query("SELECT * FROM notifications WHERE postTime <= :digestTime ORDER BY postTime, id")
    fun getAll(digestTime: Long): List<NotificationEntity>

    /**
     * Room re-runs this query and emits again whenever the notifications table changes.
     */
    @Query("SELECT * FROM notifications WHERE postTime <= :digestTime ORDER BY postTime, id")
    fun getAllLive(digestTime: Long): LiveData<List<NotificationEntity>>

    /**
     * Removes exactly the set that getAll returns for the same time, so later arrivals survive a
     * clear.
     */
    @Query("DELETE FROM notifications WHERE postTime <= :digestTime")
    fun deleteAll(digestTime: Long)

    @Insert
    fun insert(notification: NotificationEntity)

    /**
     * Matches the row by its id.
     */
    @Delete
    fun delete(notification: NotificationEntity)
}
