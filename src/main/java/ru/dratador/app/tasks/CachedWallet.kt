/*
 * Room row for the wallet table: a single balance row at id 1, in kopecks.
 */
package ru.dratador.app.tasks

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "wallet") data class CachedWallet(@PrimaryKey val id: Int = 1, val balanceKopecks: Long)
