/*
 * Room row for the withdrawals table; OfflineDao.withdrawals lists rows by their string id,
 * descending.
 */
package ru.dratador.app.tasks

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "withdrawals") data class CachedWithdrawal(
    @PrimaryKey val id: String, val amountKopecks: Long, val status: String, val comment: String
)
