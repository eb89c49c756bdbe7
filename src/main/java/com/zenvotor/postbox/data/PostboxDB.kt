package com.zenvotor.postbox.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.Calendar

/**
 * Database work runs on this scope, off the main thread.
 */
val databaseScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Work that touches views runs on this scope.
 */
val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

@Database(entities = [NotificationEntity::class, DigestEntity::class], version = 1, exportSchema = false)
abstract class PostboxDB : RoomDatabase() {
    abstract fun notificationDao(): NotificationDao
    abstract fun digestDao(): DigestDao

    companion object {
        @Volatile
        private var instance: PostboxDB? = null

        fun getInstance(context: Context): PostboxDB =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, PostboxDB::class.java, "postbox.db")
                    .build().also { instance = it }
            }
    }
}

/**
 * The enabled digest whose time of day comes next after now, or tomorrow's first when none is
 * left today; null when none is enabled.
 */
fun getNextOccurringDigest(context: Context): DigestEntity? {
    val now = Calendar.getInstance()
    val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    val enabled = PostboxDB.getInstance(context).digestDao().getAllEnabled()
    return enabled.firstOrNull { it.toMinutes() > nowMinutes } ?: enabled.firstOrNull()
}
