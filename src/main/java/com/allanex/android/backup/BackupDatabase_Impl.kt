package com.allanex.android.backup

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
internal class BackupDatabase_Impl : BackupDatabase() {
  private val _backupDao: Lazy<BackupDao> = lazy {
    BackupDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "881bd4fc1b0471f9af8b71e831d0b7df", "5241af4f2987d31418916b3765e543c5") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_backup` (`identity` TEXT NOT NULL, `accountId` TEXT NOT NULL, `localMediaId` TEXT NOT NULL, `uri` TEXT NOT NULL, `size` INTEGER NOT NULL, `modified` INTEGER NOT NULL, `hash` TEXT, `remoteFileId` TEXT, `uploadedAt` INTEGER, `status` TEXT NOT NULL, `uploadedBytes` INTEGER NOT NULL, PRIMARY KEY(`identity`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_backup_accountId` ON `media_backup` (`accountId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '881bd4fc1b0471f9af8b71e831d0b7df')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `media_backup`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMediaBackup: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaBackup.put("identity", TableInfo.Column("identity", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaBackup.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaBackup.put("localMediaId", TableInfo.Column("localMediaId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaBackup.put("uri", TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaBackup.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaBackup.put("modified", TableInfo.Column("modified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaBackup.put("hash", TableInfo.Column("hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaBackup.put("remoteFileId", TableInfo.Column("remoteFileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaBackup.put("uploadedAt", TableInfo.Column("uploadedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaBackup.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaBackup.put("uploadedBytes", TableInfo.Column("uploadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaBackup: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaBackup: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMediaBackup.add(TableInfo.Index("index_media_backup_accountId", false, listOf("accountId"), listOf("ASC")))
        val _infoMediaBackup: TableInfo = TableInfo("media_backup", _columnsMediaBackup, _foreignKeysMediaBackup, _indicesMediaBackup)
        val _existingMediaBackup: TableInfo = read(connection, "media_backup")
        if (!_infoMediaBackup.equals(_existingMediaBackup)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |media_backup(com.allanex.android.backup.LocalMediaBackup).
              | Expected:
              |""".trimMargin() + _infoMediaBackup + """
              |
              | Found:
              |""".trimMargin() + _existingMediaBackup)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "media_backup")
  }

  public override fun clearAllTables() {
    super.performClear(false, "media_backup")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BackupDao::class, BackupDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun media(): BackupDao = _backupDao.value
}
