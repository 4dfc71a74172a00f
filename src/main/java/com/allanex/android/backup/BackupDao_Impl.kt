/*
 * Implements the backup queries against Room's statement API: each method prepares SQL, binds
 * arguments by one-based index, maps the eleven media_backup columns to LocalMediaBackup by name,
 * and closes the statement. Writes run through performSuspending as a transaction on a writable
 * connection. The single lookup runs read-only without one. The list query is wrapped in
 * createFlow, so it runs again whenever media_backup changes. The nullable hash, remoteFileId and
 * uploadedAt columns are bound and read with explicit null checks, because the text and long
 * accessors work on non-null values.
 */
package com.allanex.android.backup

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class BackupDao_Impl(
  __db: RoomDatabase,
) : BackupDao {
  /**
   * Database whose connections every method borrows; it is set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by save; it holds the INSERT OR REPLACE text and the binding of an
   * entity to it.
   */
  private val __insertAdapterOfLocalMediaBackup: EntityInsertAdapter<LocalMediaBackup>
  init {
    this.__db = __db
    this.__insertAdapterOfLocalMediaBackup = object : EntityInsertAdapter<LocalMediaBackup>() {
      // The column order here fixes the placeholder numbers that bind uses, from 1 for identity
      // through 11 for uploadedBytes.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `media_backup` (`identity`,`accountId`,`localMediaId`,`uri`,`size`,`modified`,`hash`,`remoteFileId`,`uploadedAt`,`status`,`uploadedBytes`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocalMediaBackup) {
        statement.bindText(1, entity.identity)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.localMediaId)
        statement.bindText(4, entity.uri)
        statement.bindLong(5, entity.size)
        statement.bindLong(6, entity.modified)
        // Reading the property once into a local keeps the null check and the bind on the same
        // value; a null is bound as SQL NULL instead of being passed to bindText.
        val _tmpHash: String? = entity.hash
        if (_tmpHash == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpHash)
        }
        val _tmpRemoteFileId: String? = entity.remoteFileId
        if (_tmpRemoteFileId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRemoteFileId)
        }
        val _tmpUploadedAt: Long? = entity.uploadedAt
        if (_tmpUploadedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpUploadedAt)
        }
        // status and uploadedBytes are non-null, so they are bound directly.
        statement.bindText(10, entity.status)
        statement.bindLong(11, entity.uploadedBytes)
      }
    }
  }

  /**
   * Runs on a writable connection (isReadOnly false) inside a transaction (inTransaction true);
   * the adapter binds media and steps the INSERT OR REPLACE.
   */
  public override suspend fun save(media: LocalMediaBackup): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfLocalMediaBackup.insert(_connection, media)
  }

  public override suspend fun get(identity: String): LocalMediaBackup? {
    val _sql: String = "SELECT * FROM media_backup WHERE identity = ?"
    // Uses a read-only connection with no transaction, since a single SELECT needs none.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, identity)
        // Indices are looked up by column name, so the column order of SELECT * does not matter; a
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfLocalMediaId: Int = getColumnIndexOrThrow(_stmt, "localMediaId")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _columnIndexOfHash: Int = getColumnIndexOrThrow(_stmt, "hash")
        val _columnIndexOfRemoteFileId: Int = getColumnIndexOrThrow(_stmt, "remoteFileId")
        val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploadedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUploadedBytes: Int = getColumnIndexOrThrow(_stmt, "uploadedBytes")
        val _result: LocalMediaBackup?
        if (_stmt.step()) {
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpLocalMediaId: String
          _tmpLocalMediaId = _stmt.getText(_columnIndexOfLocalMediaId)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          val _tmpHash: String?
          if (_stmt.isNull(_columnIndexOfHash)) {
            _tmpHash = null
          } else {
            _tmpHash = _stmt.getText(_columnIndexOfHash)
          }
          val _tmpRemoteFileId: String?
          if (_stmt.isNull(_columnIndexOfRemoteFileId)) {
            _tmpRemoteFileId = null
          } else {
            _tmpRemoteFileId = _stmt.getText(_columnIndexOfRemoteFileId)
          }
          val _tmpUploadedAt: Long?
          if (_stmt.isNull(_columnIndexOfUploadedAt)) {
            _tmpUploadedAt = null
          } else {
            _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUploadedBytes: Long
          _tmpUploadedBytes = _stmt.getLong(_columnIndexOfUploadedBytes)
          // Arguments are positional, so this order must match LocalMediaBackup's constructor.
          _result = LocalMediaBackup(_tmpIdentity,_tmpAccountId,_tmpLocalMediaId,_tmpUri,_tmpSize,_tmpModified,_tmpHash,_tmpRemoteFileId,_tmpUploadedAt,_tmpStatus,_tmpUploadedBytes)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow whose query first runs when it is collected.
   */
  public override fun observe(accountId: String): Flow<List<LocalMediaBackup>> {
    val _sql: String = "SELECT * FROM media_backup WHERE accountId = ? ORDER BY modified DESC"
    // false means no transaction; the table list makes Room rerun this block and emit a new list
    // each time media_backup is written, including writes for other accounts.
    return createFlow(__db, false, arrayOf("media_backup")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfLocalMediaId: Int = getColumnIndexOrThrow(_stmt, "localMediaId")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _columnIndexOfHash: Int = getColumnIndexOrThrow(_stmt, "hash")
        val _columnIndexOfRemoteFileId: Int = getColumnIndexOrThrow(_stmt, "remoteFileId")
        val _columnIndexOfUploadedAt: Int = getColumnIndexOrThrow(_stmt, "uploadedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUploadedBytes: Int = getColumnIndexOrThrow(_stmt, "uploadedBytes")
        // A fresh list is built on each run, so each emission is its own snapshot.
        val _result: MutableList<LocalMediaBackup> = mutableListOf()
        // Rows arrive with the newest modified first; an account with no rows yields an empty
        // list, not null.
        while (_stmt.step()) {
          val _item: LocalMediaBackup
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpLocalMediaId: String
          _tmpLocalMediaId = _stmt.getText(_columnIndexOfLocalMediaId)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          val _tmpHash: String?
          if (_stmt.isNull(_columnIndexOfHash)) {
            _tmpHash = null
          } else {
            _tmpHash = _stmt.getText(_columnIndexOfHash)
          }
          val _tmpRemoteFileId: String?
          if (_stmt.isNull(_columnIndexOfRemoteFileId)) {
            _tmpRemoteFileId = null
          } else {
            _tmpRemoteFileId = _stmt.getText(_columnIndexOfRemoteFileId)
          }
          val _tmpUploadedAt: Long?
          if (_stmt.isNull(_columnIndexOfUploadedAt)) {
            _tmpUploadedAt = null
          } else {
            _tmpUploadedAt = _stmt.getLong(_columnIndexOfUploadedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUploadedBytes: Long
          _tmpUploadedBytes = _stmt.getLong(_columnIndexOfUploadedBytes)
          _item =
              LocalMediaBackup(_tmpIdentity,_tmpAccountId,_tmpLocalMediaId,_tmpUri,_tmpSize,_tmpModified,_tmpHash,_tmpRemoteFileId,_tmpUploadedAt,_tmpStatus,_tmpUploadedBytes)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a writable transaction, like save; the count of deleted rows is not returned.
   */
  public override suspend fun forgetAccount(accountId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM media_backup WHERE accountId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountId)
      // One step executes the DELETE; it produces no rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every field is bound as text or long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
