/*
 * Defines the Room database for backup records and lazily builds one shared instance per process.
 */
package com.allanex.android.backup

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [LocalMediaBackup::class], version = 1)
abstract class BackupDatabase : RoomDatabase() {
    abstract fun media(): BackupDao

    companion object {
        @Volatile
        private var instance: BackupDatabase? = null

        /**
         * The second null check under the lock stops two racing callers from each building a
         * database; applicationContext avoids holding on to an activity.
         */
        fun get(context: Context): BackupDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, BackupDatabase::class.java, "allanex-backup.db")
                .build()
                .also { instance = it }
        }
    }
}
