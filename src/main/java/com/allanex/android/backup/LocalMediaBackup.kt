package com.allanex.android.backup

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Local record of a media item's backup state for an account. */
@Entity(tableName = "media_backup", indices = [Index("accountId")])
data class LocalMediaBackup(
    @PrimaryKey val identity: String,
    val accountId: String,
    val localMediaId: String,
    val uri: String,
    val size: Long,
    val modified: Long,
    val hash: String?,
    val remoteFileId: String?,
    val uploadedAt: Long?,
    val status: String,
    val uploadedBytes: Long = 0
)
