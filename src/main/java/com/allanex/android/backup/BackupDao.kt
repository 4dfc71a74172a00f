/*
 * Declares the Room queries for per-account media backup records: an upsert, a lookup by identity,
 * a live list with the newest first, and a bulk removal.
 */
package com.allanex.android.backup

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BackupDao {
    /**
     * REPLACE makes a conflicting save overwrite the existing row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(media: LocalMediaBackup)

    @Query("SELECT * FROM media_backup WHERE identity = :identity")
    suspend fun get(identity: String): LocalMediaBackup?

    @Query("SELECT * FROM media_backup WHERE accountId = :accountId ORDER BY modified DESC")
    fun observe(accountId: String): Flow<List<LocalMediaBackup>>

    @Query("DELETE FROM media_backup WHERE accountId = :accountId")
    suspend fun forgetAccount(accountId: String)
}
