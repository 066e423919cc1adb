/*
 * Implements OfflineDao over Room's connection API. Each read prepares its SQL, finds columns by
 * name, maps every row to an entity and closes the statement in a finally block. Each write either
 * runs one SQL statement or hands entities to an insert adapter built once in init. Cached server
 * state (tasks, withdrawals, and the wallet and progress, read back only at id 1) is written with
 * INSERT OR REPLACE, so a put overwrites by key and leaves other rows in place. The two queues
 * differ: pending_actions lets SQLite pick the id when given 0, and media_uploads ignores an
 * insert that conflicts with an existing row, whose later changes go through updateExistingMedia.
 */
package ru.dratador.app.tasks

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

// What Room's compiler generates for OfflineDao, kept in the source tree like OfflineDatabase_Impl
// (the build runs no annotation processor). Queries, tables and columns must match OfflineDao and
// the entities; reads open a read connection, writes a write transaction.
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class OfflineDao_Impl(
  __db: RoomDatabase,
) : OfflineDao {
  /**
   * The database every method runs against; performBlocking takes it with a read-only flag and a
   * transaction flag, passed as (true, false) for reads and (false, true) for writes.
   */
  private val __db: RoomDatabase

  /**
   * Each insert adapter holds one INSERT text and a bind function; Room's insert(connection, item
   * or list) prepares it and binds and steps each entity in turn.
   */
  private val __insertAdapterOfCachedTask: EntityInsertAdapter<CachedTask>

  private val __insertAdapterOfCachedWallet: EntityInsertAdapter<CachedWallet>

  private val __insertAdapterOfCachedWithdrawal: EntityInsertAdapter<CachedWithdrawal>

  private val __insertAdapterOfCachedProgress: EntityInsertAdapter<CachedProgress>

  /**
   * Its statement lets SQLite choose the id of a new action; see the nullif in its query.
   */
  private val __insertAdapterOfQueuedAction: EntityInsertAdapter<QueuedAction>

  /**
   * The only adapter using INSERT OR IGNORE, so putMedia never overwrites a row already queued
   * under a conflicting key.
   */
  private val __insertAdapterOfQueuedMedia: EntityInsertAdapter<QueuedMedia>

  /**
   * The adapters are built once here and reused by every put; their SQL is fixed text with one
   * placeholder per column.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCachedTask = object : EntityInsertAdapter<CachedTask>() {
      // INSERT OR REPLACE deletes any row whose key conflicts and writes the new one, so a task
      // fetched again overwrites its cached copy; the 16 columns are bound by position 1 to 16
      // below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `tasks` (`id`,`childId`,`title`,`description`,`rewardKopecks`,`xp`,`difficulty`,`category`,`origin`,`deadlineAt`,`status`,`statusComment`,`requireComment`,`requirePhoto`,`requireVideo`,`submissionComment`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indices must follow the column list in createQuery exactly; swapping two text columns
      // would store each value in the other's column without any error.
      protected override fun bind(statement: SQLiteStatement, entity: CachedTask) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.childId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.description)
        statement.bindLong(5, entity.rewardKopecks)
        statement.bindLong(6, entity.xp.toLong())
        statement.bindText(7, entity.difficulty)
        statement.bindText(8, entity.category)
        statement.bindText(9, entity.origin)
        // deadlineAt is the only nullable task column; null is bound as SQL NULL, which the order
        // in tasks() puts last.
        val _tmpDeadlineAt: String? = entity.deadlineAt
        if (_tmpDeadlineAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpDeadlineAt)
        }
        statement.bindText(11, entity.status)
        statement.bindText(12, entity.statusComment)
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false, and is
        // read back as true for any nonzero value.
        val _tmpRequireComment: Int = if (entity.requireComment) 1 else 0
        statement.bindLong(13, _tmpRequireComment.toLong())
        val _tmpRequirePhoto: Int = if (entity.requirePhoto) 1 else 0
        statement.bindLong(14, _tmpRequirePhoto.toLong())
        val _tmpRequireVideo: Int = if (entity.requireVideo) 1 else 0
        statement.bindLong(15, _tmpRequireVideo.toLong())
        statement.bindText(16, entity.submissionComment)
      }
    }
    this.__insertAdapterOfCachedWallet = object : EntityInsertAdapter<CachedWallet>() {
      // The wallet is read back only at id 1, so a wallet saved under any other id is never
      // returned by wallet().
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `wallet` (`id`,`balanceKopecks`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedWallet) {
        // The Int id is widened to Long because SQLite binds integers as 64-bit values.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.balanceKopecks)
      }
    }
    this.__insertAdapterOfCachedWithdrawal = object : EntityInsertAdapter<CachedWithdrawal>() {
      // A withdrawal fetched again with the same id replaces its cached row; rows for other ids
      // stay until clearWithdrawals.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `withdrawals` (`id`,`amountKopecks`,`status`,`comment`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedWithdrawal) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.amountKopecks)
        statement.bindText(3, entity.status)
        statement.bindText(4, entity.comment)
      }
    }
    this.__insertAdapterOfCachedProgress = object : EntityInsertAdapter<CachedProgress>() {
      // Like the wallet, progress is read back only at id 1; its eleven columns are bound by
      // position.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `progress` (`id`,`level`,`xp`,`xpIntoLevel`,`xpForNext`,`career`,`coins`,`streak`,`freezesLeft`,`repairableDate`,`stats`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedProgress) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.level.toLong())
        statement.bindLong(3, entity.xp.toLong())
        statement.bindLong(4, entity.xpIntoLevel.toLong())
        statement.bindLong(5, entity.xpForNext.toLong())
        statement.bindText(6, entity.career)
        statement.bindLong(7, entity.coins.toLong())
        statement.bindLong(8, entity.streak.toLong())
        statement.bindLong(9, entity.freezesLeft.toLong())
        // repairableDate and stats are bound as non-null text, unlike the task deadline, so the
        // entity must always supply a string for them.
        statement.bindText(10, entity.repairableDate)
        statement.bindText(11, entity.stats)
      }
    }
    this.__insertAdapterOfQueuedAction = object : EntityInsertAdapter<QueuedAction>() {
      // nullif(?, 0) turns an id of 0 into NULL, and SQLite then assigns a new rowid: after
      // actions 1 and 2 a new one usually gets 3. A nonzero id instead replaces the action with
      // that id through OR REPLACE.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `pending_actions` (`id`,`kind`,`taskId`,`comment`,`idempotencyKey`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QueuedAction) {
        // The id is bound as is; only 0 means new, so an action read back from pending() and
        // enqueued again replaces itself instead of being duplicated.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.taskId)
        statement.bindText(4, entity.comment)
        statement.bindText(5, entity.idempotencyKey)
      }
    }
    this.__insertAdapterOfQueuedMedia = object : EntityInsertAdapter<QueuedMedia>() {
      // OR IGNORE silently drops an insert whose key conflicts with a stored row, so a repeated
      // putMedia cannot reset the remoteId, status or error the upload worker wrote.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `media_uploads` (`localId`,`taskId`,`path`,`kind`,`contentType`,`sizeBytes`,`durationSeconds`,`idempotencyKey`,`remoteId`,`status`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: QueuedMedia) {
        statement.bindText(1, entity.localId)
        statement.bindText(2, entity.taskId)
        statement.bindText(3, entity.path)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.contentType)
        statement.bindLong(6, entity.sizeBytes)
        statement.bindLong(7, entity.durationSeconds.toLong())
        statement.bindText(8, entity.idempotencyKey)
        statement.bindText(9, entity.remoteId)
        statement.bindText(10, entity.status)
        statement.bindText(11, entity.error)
      }
    }
  }

  /**
   * Returns the cached tasks of every child; nothing here filters by childId.
   */
  public override fun tasks(): List<CachedTask> {
    // deadlineAt IS NULL is 0 for dated tasks and 1 for undated ones, so dated tasks come first in
    // ascending deadline text order and undated ones last, with title breaking ties.
    val _sql: String = "SELECT * FROM tasks ORDER BY deadlineAt IS NULL, deadlineAt, title"
    // (true, false) opens a read-only connection without a transaction; the lambda's last value is
    // what performBlocking returns.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name before stepping, so the SELECT * column order need not match
        // the constructor order; a column missing from the table makes this call throw.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildId: Int = getColumnIndexOrThrow(_stmt, "childId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfRewardKopecks: Int = getColumnIndexOrThrow(_stmt, "rewardKopecks")
        val _columnIndexOfXp: Int = getColumnIndexOrThrow(_stmt, "xp")
        val _columnIndexOfDifficulty: Int = getColumnIndexOrThrow(_stmt, "difficulty")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDeadlineAt: Int = getColumnIndexOrThrow(_stmt, "deadlineAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStatusComment: Int = getColumnIndexOrThrow(_stmt, "statusComment")
        val _columnIndexOfRequireComment: Int = getColumnIndexOrThrow(_stmt, "requireComment")
        val _columnIndexOfRequirePhoto: Int = getColumnIndexOrThrow(_stmt, "requirePhoto")
        val _columnIndexOfRequireVideo: Int = getColumnIndexOrThrow(_stmt, "requireVideo")
        val _columnIndexOfSubmissionComment: Int = getColumnIndexOrThrow(_stmt, "submissionComment")
        val _result: MutableList<CachedTask> = mutableListOf()
        // step() moves to the next row and returns false after the last, so an empty table yields
        // an empty list.
        while (_stmt.step()) {
          val _item: CachedTask
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChildId: String
          _tmpChildId = _stmt.getText(_columnIndexOfChildId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpRewardKopecks: Long
          _tmpRewardKopecks = _stmt.getLong(_columnIndexOfRewardKopecks)
          val _tmpXp: Int
          // SQLite returns integers as Long; they are narrowed to Int to match the entity's field
          // types.
          _tmpXp = _stmt.getLong(_columnIndexOfXp).toInt()
          val _tmpDifficulty: String
          _tmpDifficulty = _stmt.getText(_columnIndexOfDifficulty)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDeadlineAt: String?
          if (_stmt.isNull(_columnIndexOfDeadlineAt)) {
            _tmpDeadlineAt = null
          } else {
            _tmpDeadlineAt = _stmt.getText(_columnIndexOfDeadlineAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatusComment: String
          _tmpStatusComment = _stmt.getText(_columnIndexOfStatusComment)
          val _tmpRequireComment: Boolean
          val _tmp_requireComment: Int
          _tmp_requireComment = _stmt.getLong(_columnIndexOfRequireComment).toInt()
          _tmpRequireComment = _tmp_requireComment != 0
          val _tmpRequirePhoto: Boolean
          val _tmp_requirePhoto: Int
          _tmp_requirePhoto = _stmt.getLong(_columnIndexOfRequirePhoto).toInt()
          _tmpRequirePhoto = _tmp_requirePhoto != 0
          val _tmpRequireVideo: Boolean
          val _tmp_requireVideo: Int
          _tmp_requireVideo = _stmt.getLong(_columnIndexOfRequireVideo).toInt()
          _tmpRequireVideo = _tmp_requireVideo != 0
          val _tmpSubmissionComment: String
          _tmpSubmissionComment = _stmt.getText(_columnIndexOfSubmissionComment)
          // The arguments are positional and must follow CachedTask's constructor parameter order.
          _item = CachedTask(_tmpId,_tmpChildId,_tmpTitle,_tmpDescription,_tmpRewardKopecks,_tmpXp,_tmpDifficulty,_tmpCategory,_tmpOrigin,_tmpDeadlineAt,_tmpStatus,_tmpStatusComment,_tmpRequireComment,_tmpRequirePhoto,_tmpRequireVideo,_tmpSubmissionComment)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a row fails to map.
        _stmt.close()
      }
    }
  }

  public override fun putTasks(items: List<CachedTask>) {
    // The whole list is written in one write transaction, so one failing insert leaves none of
    // them written. Tasks missing from the list stay cached; clearTasks empties the table when
    // they should go.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfCachedTask.insert(_connection, items)
    }
  }

  public override fun putTask(task: CachedTask) {
    // Writes a single task, replacing the cached task with the same id.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfCachedTask.insert(_connection, task)
    }
  }

  public override fun clearTasks() {
    // Deletes every cached task; queued actions and media rows live in other tables and stay.
    val _sql: String = "DELETE FROM tasks"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun wallet(): CachedWallet? {
    // The fixed id 1 keeps the wallet as a single row.
    val _sql: String = "SELECT * FROM wallet WHERE id = 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBalanceKopecks: Int = getColumnIndexOrThrow(_stmt, "balanceKopecks")
        val _result: CachedWallet?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpBalanceKopecks: Long
          _tmpBalanceKopecks = _stmt.getLong(_columnIndexOfBalanceKopecks)
          _result = CachedWallet(_tmpId,_tmpBalanceKopecks)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun putWallet(wallet: CachedWallet) {
    // Replaces the row with the wallet's id, so saving with id 1 overwrites the previous balance.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfCachedWallet.insert(_connection, wallet)
    }
  }

  public override fun withdrawals(): List<CachedWithdrawal> {
    // id is text, so DESC sorts by the characters of the ids; this is newest first only if the ids
    // themselves sort that way.
    val _sql: String = "SELECT * FROM withdrawals ORDER BY id DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAmountKopecks: Int = getColumnIndexOrThrow(_stmt, "amountKopecks")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _result: MutableList<CachedWithdrawal> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedWithdrawal
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAmountKopecks: Long
          _tmpAmountKopecks = _stmt.getLong(_columnIndexOfAmountKopecks)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          _item = CachedWithdrawal(_tmpId,_tmpAmountKopecks,_tmpStatus,_tmpComment)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun putWithdrawals(items: List<CachedWithdrawal>) {
    // The list is written in one transaction; clearWithdrawals removes rows the server no longer
    // returns.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfCachedWithdrawal.insert(_connection, items)
    }
  }

  public override fun clearWithdrawals() {
    // Empties the cached withdrawals only; the wallet row is a separate table and stays.
    val _sql: String = "DELETE FROM withdrawals"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun progress(): CachedProgress? {
    // The fixed id 1 keeps progress as a single row, as with the wallet.
    val _sql: String = "SELECT * FROM progress WHERE id = 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfXp: Int = getColumnIndexOrThrow(_stmt, "xp")
        val _columnIndexOfXpIntoLevel: Int = getColumnIndexOrThrow(_stmt, "xpIntoLevel")
        val _columnIndexOfXpForNext: Int = getColumnIndexOrThrow(_stmt, "xpForNext")
        val _columnIndexOfCareer: Int = getColumnIndexOrThrow(_stmt, "career")
        val _columnIndexOfCoins: Int = getColumnIndexOrThrow(_stmt, "coins")
        val _columnIndexOfStreak: Int = getColumnIndexOrThrow(_stmt, "streak")
        val _columnIndexOfFreezesLeft: Int = getColumnIndexOrThrow(_stmt, "freezesLeft")
        val _columnIndexOfRepairableDate: Int = getColumnIndexOrThrow(_stmt, "repairableDate")
        val _columnIndexOfStats: Int = getColumnIndexOrThrow(_stmt, "stats")
        val _result: CachedProgress?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpLevel: Int
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          val _tmpXp: Int
          _tmpXp = _stmt.getLong(_columnIndexOfXp).toInt()
          val _tmpXpIntoLevel: Int
          _tmpXpIntoLevel = _stmt.getLong(_columnIndexOfXpIntoLevel).toInt()
          val _tmpXpForNext: Int
          _tmpXpForNext = _stmt.getLong(_columnIndexOfXpForNext).toInt()
          val _tmpCareer: String
          _tmpCareer = _stmt.getText(_columnIndexOfCareer)
          val _tmpCoins: Int
          _tmpCoins = _stmt.getLong(_columnIndexOfCoins).toInt()
          val _tmpStreak: Int
          _tmpStreak = _stmt.getLong(_columnIndexOfStreak).toInt()
          val _tmpFreezesLeft: Int
          _tmpFreezesLeft = _stmt.getLong(_columnIndexOfFreezesLeft).toInt()
          val _tmpRepairableDate: String
          _tmpRepairableDate = _stmt.getText(_columnIndexOfRepairableDate)
          val _tmpStats: String
          _tmpStats = _stmt.getText(_columnIndexOfStats)
          _result = CachedProgress(_tmpId,_tmpLevel,_tmpXp,_tmpXpIntoLevel,_tmpXpForNext,_tmpCareer,_tmpCoins,_tmpStreak,_tmpFreezesLeft,_tmpRepairableDate,_tmpStats)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun putProgress(progress: CachedProgress) {
    // Replaces the row with the progress entity's id, so saving with id 1 overwrites the previous
    // progress.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfCachedProgress.insert(_connection, progress)
    }
  }

  public override fun pending(): List<QueuedAction> {
    // Ordering by id returns actions in the order they were enqueued, since new ones receive
    // normally increasing rowids through the nullif in the insert.
    val _sql: String = "SELECT * FROM pending_actions ORDER BY id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotencyKey")
        val _result: MutableList<QueuedAction> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueuedAction
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          _item = QueuedAction(_tmpId,_tmpKind,_tmpTaskId,_tmpComment,_tmpIdempotencyKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun enqueue(action: QueuedAction) {
    // An id of 0 adds a new action; a nonzero id overwrites the action with that id.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfQueuedAction.insert(_connection, action)
    }
  }

  public override fun queue(task: CachedTask, action: QueuedAction) {
    // Runs OfflineDao's own queue body inside one write transaction, so its writes for the task
    // and the action commit together or not at all.
    performBlocking(__db, false, true) { _ ->
      super@OfflineDao_Impl.queue(task, action)
    }
  }

  public override fun remove(id: Long) {
    // Deletes one action by id; an id that is not queued deletes nothing and raises no error.
    val _sql: String = "DELETE FROM pending_actions WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id travels as a bound parameter; parameter indices start at 1.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun media(taskId: String): List<QueuedMedia> {
    // There is no ORDER BY, so a task's media rows come back in whatever order SQLite chooses.
    val _sql: String = "SELECT * FROM media_uploads WHERE taskId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding before the column lookups works because both act on the prepared statement
        // before the first step.
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotencyKey")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<QueuedMedia> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueuedMedia
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpRemoteId: String
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          _item = QueuedMedia(_tmpLocalId,_tmpTaskId,_tmpPath,_tmpKind,_tmpContentType,_tmpSizeBytes,_tmpDurationSeconds,_tmpIdempotencyKey,_tmpRemoteId,_tmpStatus,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun putMedia(media: QueuedMedia) {
    // OR IGNORE in the adapter means queuing a row whose key already exists leaves the stored row,
    // status and error included, unchanged.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfQueuedMedia.insert(_connection, media)
    }
  }

  public override fun pendingMedia(): List<QueuedMedia> {
    // Returns every row, READY ones included, in rowid (insertion) order; the upload worker
    // filters out READY rows itself.
    val _sql: String = "SELECT * FROM media_uploads ORDER BY rowid"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotencyKey")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<QueuedMedia> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueuedMedia
          val _tmpLocalId: String
          _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpRemoteId: String
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          _item = QueuedMedia(_tmpLocalId,_tmpTaskId,_tmpPath,_tmpKind,_tmpContentType,_tmpSizeBytes,_tmpDurationSeconds,_tmpIdempotencyKey,_tmpRemoteId,_tmpStatus,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes only the upload outcome of an existing row and returns how many rows changed.
   */
  public override fun updateExistingMedia(localId: String, remoteId: String, status: String, error: String): Int {
    // Path, size, key and the other columns keep their queued values, and no row is inserted when
    // none matches, so an item removed during its upload stays removed.
    val _sql: String = "UPDATE media_uploads SET remoteId = ?, status = ?, error = ? WHERE localId = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remoteId)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        _stmt.bindText(_argIndex, error)
        _argIndex = 4
        _stmt.bindText(_argIndex, localId)
        _stmt.step()
        // Room's getTotalChangedRows asks SQLite for changes(), the row count of the UPDATE just
        // run: 1 after updating a queued item, 0 once that item was removed.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun removeMedia(localId: String) {
    // Only the database row is deleted; the file named in its path column is not touched here.
    val _sql: String = "DELETE FROM media_uploads WHERE localId = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, localId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed: every column is plain text or integer, with booleans stored
     * as 0 and 1.
     */
    public val requiredConverters: List<KClass<*>> = emptyList()
  }
}
