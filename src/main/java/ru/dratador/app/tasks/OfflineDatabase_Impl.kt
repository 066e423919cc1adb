/*
 * Opens and checks a Room database of six tables: tasks, wallet, withdrawals, pending actions,
 * media uploads and progress. createOpenDelegate supplies the SQL that creates and drops those
 * tables. It also supplies a validation pass that compares each live table with the layout it
 * expects and stops at the first mismatch. createInvalidationTracker and clearAllTables name the
 * same six tables, so change notifications and wipes cover all of them. The DAO is built on the
 * first dao() call and shared after that. A change to any CREATE statement has to be repeated in
 * onValidateSchema, in both table lists and in the schema version, or the validation will report a
 * mismatch.
 */
package ru.dratador.app.tasks

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_ELSE_IN_WHEN")
public class OfflineDatabase_Impl : OfflineDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so even concurrent first calls to dao() end up with a
   * single OfflineDao_Impl bound to this database.
   */
  private val _offlineDao: Lazy<OfflineDao> = lazy {
    OfflineDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 4 is the schema version. The first hash string is the same value that createAllTables
    // writes into room_master_table, so the two literals must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "e21a5ae907ad57f10f31c2606280c317", "79ad5a05c6513eb2e19762ab632c0160") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // deadlineAt is the only column in the whole schema without NOT NULL. The require* flags
        // are stored as INTEGER columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tasks` (`id` TEXT NOT NULL, `childId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `rewardKopecks` INTEGER NOT NULL, `xp` INTEGER NOT NULL, `difficulty` TEXT NOT NULL, `category` TEXT NOT NULL, `origin` TEXT NOT NULL, `deadlineAt` TEXT, `status` TEXT NOT NULL, `statusComment` TEXT NOT NULL, `requireComment` INTEGER NOT NULL, `requirePhoto` INTEGER NOT NULL, `requireVideo` INTEGER NOT NULL, `submissionComment` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Neither wallet nor progress uses AUTOINCREMENT, so the id of each row comes from whoever
        // inserts it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `wallet` (`id` INTEGER NOT NULL, `balanceKopecks` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `withdrawals` (`id` TEXT NOT NULL, `amountKopecks` INTEGER NOT NULL, `status` TEXT NOT NULL, `comment` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // pending_actions is the only table whose key SQLite assigns. AUTOINCREMENT also stops
        // SQLite from reusing the ids of deleted rows, so a later queued action never takes an
        // earlier one's id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_actions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `taskId` TEXT NOT NULL, `comment` TEXT NOT NULL, `idempotencyKey` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_uploads` (`localId` TEXT NOT NULL, `taskId` TEXT NOT NULL, `path` TEXT NOT NULL, `kind` TEXT NOT NULL, `contentType` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `idempotencyKey` TEXT NOT NULL, `remoteId` TEXT NOT NULL, `status` TEXT NOT NULL, `error` TEXT NOT NULL, PRIMARY KEY(`localId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `progress` (`id` INTEGER NOT NULL, `level` INTEGER NOT NULL, `xp` INTEGER NOT NULL, `xpIntoLevel` INTEGER NOT NULL, `xpForNext` INTEGER NOT NULL, `career` TEXT NOT NULL, `coins` INTEGER NOT NULL, `streak` INTEGER NOT NULL, `freezesLeft` INTEGER NOT NULL, `repairableDate` TEXT NOT NULL, `stats` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Room reads the identity hash from this table when it opens the database.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps this to one row with id 42, even if createAllTables runs again
        // on the same file.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e21a5ae907ad57f10f31c2606280c317')")
      }

      // Only the six data tables are dropped; room_master_table is left as it is.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `wallet`")
        connection.execSQL("DROP TABLE IF EXISTS `withdrawals`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_actions`")
        connection.execSQL("DROP TABLE IF EXISTS `media_uploads`")
        connection.execSQL("DROP TABLE IF EXISTS `progress`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers the tracker from createInvalidationTracker on this connection, so observers
        // hear about writes to the six watched tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Clears any full-text-search sync triggers before migration steps change the tables.
        dropFtsSyncTriggers(connection)
      }

      // Neither creation nor migration adds steps of its own beyond Room's.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // For each table, this builds the expected TableInfo and reads the live one from the
      // connection, then compares the two with equals. The first table that differs returns a
      // failed result, and the tables after it are not checked. Each Column takes a name, a type,
      // a not-null flag, a position in the primary key (0 for none), a default and a source
      // marker.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsTasks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // id is at key position 1, which makes it the only primary-key column; every other tasks
        // column uses 0.
        _columnsTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsTasks.put("childId", TableInfo.Column("childId", "TEXT", true, 0, null, 1))
        _columnsTasks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsTasks.put("description", TableInfo.Column("description", "TEXT", true, 0, null, 1))
        _columnsTasks.put("rewardKopecks", TableInfo.Column("rewardKopecks", "INTEGER", true, 0,
            null, 1))
        _columnsTasks.put("xp", TableInfo.Column("xp", "INTEGER", true, 0, null, 1))
        _columnsTasks.put("difficulty", TableInfo.Column("difficulty", "TEXT", true, 0, null, 1))
        _columnsTasks.put("category", TableInfo.Column("category", "TEXT", true, 0, null, 1))
        _columnsTasks.put("origin", TableInfo.Column("origin", "TEXT", true, 0, null, 1))
        // false here matches the nullable deadlineAt in the CREATE statement; if either side
        // changes, the other must change too.
        _columnsTasks.put("deadlineAt", TableInfo.Column("deadlineAt", "TEXT", false, 0, null, 1))
        _columnsTasks.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsTasks.put("statusComment", TableInfo.Column("statusComment", "TEXT", true, 0, null,
            1))
        _columnsTasks.put("requireComment", TableInfo.Column("requireComment", "INTEGER", true, 0,
            null, 1))
        _columnsTasks.put("requirePhoto", TableInfo.Column("requirePhoto", "INTEGER", true, 0, null,
            1))
        _columnsTasks.put("requireVideo", TableInfo.Column("requireVideo", "INTEGER", true, 0, null,
            1))
        _columnsTasks.put("submissionComment", TableInfo.Column("submissionComment", "TEXT", true,
            0, null, 1))
        // Both sets stay empty because no table declares foreign keys or indices. An index added
        // to the SQL would need a matching entry here.
        val _foreignKeysTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTasks: TableInfo = TableInfo("tasks", _columnsTasks, _foreignKeysTasks,
            _indicesTasks)
        // read loads the columns, keys and indices that the table actually has on this connection.
        val _existingTasks: TableInfo = read(connection, "tasks")
        if (!_infoTasks.equals(_existingTasks)) {
          // The message names the table and its entity class, then prints the expected layout
          // followed by the found one, so the difference can be read straight from the error.
          return RoomOpenDelegate.ValidationResult(false, """
              |tasks(ru.dratador.app.tasks.CachedTask).
              | Expected:
              |""".trimMargin() + _infoTasks + """
              |
              | Found:
              |""".trimMargin() + _existingTasks)
        }
        val _columnsWallet: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Checked like tasks, with an integer key at position 1 and a non-null balance.
        _columnsWallet.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWallet.put("balanceKopecks", TableInfo.Column("balanceKopecks", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysWallet: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWallet: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWallet: TableInfo = TableInfo("wallet", _columnsWallet, _foreignKeysWallet,
            _indicesWallet)
        val _existingWallet: TableInfo = read(connection, "wallet")
        if (!_infoWallet.equals(_existingWallet)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |wallet(ru.dratador.app.tasks.CachedWallet).
              | Expected:
              |""".trimMargin() + _infoWallet + """
              |
              | Found:
              |""".trimMargin() + _existingWallet)
        }
        val _columnsWithdrawals: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The text id is the sole key; amount, status and comment must all be non-null.
        _columnsWithdrawals.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsWithdrawals.put("amountKopecks", TableInfo.Column("amountKopecks", "INTEGER", true,
            0, null, 1))
        _columnsWithdrawals.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsWithdrawals.put("comment", TableInfo.Column("comment", "TEXT", true, 0, null, 1))
        val _foreignKeysWithdrawals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWithdrawals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWithdrawals: TableInfo = TableInfo("withdrawals", _columnsWithdrawals,
            _foreignKeysWithdrawals, _indicesWithdrawals)
        val _existingWithdrawals: TableInfo = read(connection, "withdrawals")
        if (!_infoWithdrawals.equals(_existingWithdrawals)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |withdrawals(ru.dratador.app.tasks.CachedWithdrawal).
              | Expected:
              |""".trimMargin() + _infoWithdrawals + """
              |
              | Found:
              |""".trimMargin() + _existingWithdrawals)
        }
        val _columnsPendingActions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The id is still validated as an INTEGER key at position 1, in the same way as the tables
        // without AUTOINCREMENT.
        _columnsPendingActions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsPendingActions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsPendingActions.put("taskId", TableInfo.Column("taskId", "TEXT", true, 0, null, 1))
        _columnsPendingActions.put("comment", TableInfo.Column("comment", "TEXT", true, 0, null, 1))
        _columnsPendingActions.put("idempotencyKey", TableInfo.Column("idempotencyKey", "TEXT",
            true, 0, null, 1))
        val _foreignKeysPendingActions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingActions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingActions: TableInfo = TableInfo("pending_actions", _columnsPendingActions,
            _foreignKeysPendingActions, _indicesPendingActions)
        val _existingPendingActions: TableInfo = read(connection, "pending_actions")
        if (!_infoPendingActions.equals(_existingPendingActions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_actions(ru.dratador.app.tasks.QueuedAction).
              | Expected:
              |""".trimMargin() + _infoPendingActions + """
              |
              | Found:
              |""".trimMargin() + _existingPendingActions)
        }
        val _columnsMediaUploads: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // localId, not taskId, is the key here, so a single task can have several upload rows.
        _columnsMediaUploads.put("localId", TableInfo.Column("localId", "TEXT", true, 1, null, 1))
        _columnsMediaUploads.put("taskId", TableInfo.Column("taskId", "TEXT", true, 0, null, 1))
        _columnsMediaUploads.put("path", TableInfo.Column("path", "TEXT", true, 0, null, 1))
        _columnsMediaUploads.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsMediaUploads.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0,
            null, 1))
        _columnsMediaUploads.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0,
            null, 1))
        _columnsMediaUploads.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER",
            true, 0, null, 1))
        _columnsMediaUploads.put("idempotencyKey", TableInfo.Column("idempotencyKey", "TEXT", true,
            0, null, 1))
        _columnsMediaUploads.put("remoteId", TableInfo.Column("remoteId", "TEXT", true, 0, null, 1))
        _columnsMediaUploads.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        // error is NOT NULL, so a row with no error has to store some text value instead of null.
        _columnsMediaUploads.put("error", TableInfo.Column("error", "TEXT", true, 0, null, 1))
        val _foreignKeysMediaUploads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaUploads: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaUploads: TableInfo = TableInfo("media_uploads", _columnsMediaUploads,
            _foreignKeysMediaUploads, _indicesMediaUploads)
        val _existingMediaUploads: TableInfo = read(connection, "media_uploads")
        if (!_infoMediaUploads.equals(_existingMediaUploads)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |media_uploads(ru.dratador.app.tasks.QueuedMedia).
              | Expected:
              |""".trimMargin() + _infoMediaUploads + """
              |
              | Found:
              |""".trimMargin() + _existingMediaUploads)
        }
        val _columnsProgress: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // All eleven progress columns are non-null, with id as the only key.
        _columnsProgress.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsProgress.put("level", TableInfo.Column("level", "INTEGER", true, 0, null, 1))
        _columnsProgress.put("xp", TableInfo.Column("xp", "INTEGER", true, 0, null, 1))
        _columnsProgress.put("xpIntoLevel", TableInfo.Column("xpIntoLevel", "INTEGER", true, 0, null,
            1))
        _columnsProgress.put("xpForNext", TableInfo.Column("xpForNext", "INTEGER", true, 0, null, 1))
        _columnsProgress.put("career", TableInfo.Column("career", "TEXT", true, 0, null, 1))
        _columnsProgress.put("coins", TableInfo.Column("coins", "INTEGER", true, 0, null, 1))
        _columnsProgress.put("streak", TableInfo.Column("streak", "INTEGER", true, 0, null, 1))
        _columnsProgress.put("freezesLeft", TableInfo.Column("freezesLeft", "INTEGER", true, 0, null,
            1))
        _columnsProgress.put("repairableDate", TableInfo.Column("repairableDate", "TEXT", true, 0,
            null, 1))
        // stats is stored as TEXT.
        _columnsProgress.put("stats", TableInfo.Column("stats", "TEXT", true, 0, null, 1))
        val _foreignKeysProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProgress: TableInfo = TableInfo("progress", _columnsProgress, _foreignKeysProgress,
            _indicesProgress)
        val _existingProgress: TableInfo = read(connection, "progress")
        if (!_infoProgress.equals(_existingProgress)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |progress(ru.dratador.app.tasks.CachedProgress).
              | Expected:
              |""".trimMargin() + _infoProgress + """
              |
              | Found:
              |""".trimMargin() + _existingProgress)
        }
        // This is reached only when all six tables matched; a successful result carries no
        // message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables and no views, so both maps stay empty and only the six named tables
   * are watched.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tasks", "wallet", "withdrawals",
        "pending_actions", "media_uploads", "progress")
  }

  public override fun clearAllTables() {
    // The false flag passes no foreign-key handling, which fits a schema that declares no foreign
    // keys. Every table in the list is emptied, but its structure stays.
    super.performClear(false, "tasks", "wallet", "withdrawals", "pending_actions", "media_uploads",
        "progress")
  }

  /**
   * Links OfflineDao to the converter classes that it lists, so Room can check that each one is
   * supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(OfflineDao::class, OfflineDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // No auto-migrations are defined, so moving from an earlier version gets no automatic steps
    // from this class.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance, which is created the first time this is called.
   */
  public override fun dao(): OfflineDao = _offlineDao.value
}
