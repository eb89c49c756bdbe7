/*
 * Room queries over the digests table; both lists come sorted by hour and then minute, the order
 * getNextOccurringDigest needs to pick the next one.
 */
package com.zenvotor.postbox.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface DigestDao {
    @Query("SELECT * FROM digests ORDER BY hour, minute")
    fun getAll(): List<DigestEntity>

    @Query("SELECT * FROM digests WHERE enabled ORDER BY hour, minute")
    fun getAllEnabled(): List<DigestEntity>

    @Query("SELECT * FROM digests WHERE id = :id")
    fun get(id: Int): DigestEntity?

    @Insert
    fun insert(digest: DigestEntity): Long

    /**
     * Room matches the row by its primary key, so the id must be kept when changing a digest.
     */
    @Update
    fun update(digest: DigestEntity)
}
