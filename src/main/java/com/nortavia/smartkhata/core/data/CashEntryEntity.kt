package com.nortavia.smartkhata.core.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * kind is INCOME or EXPENSE; amounts are whole paisa. A repeated entryUuid is ignored on insert.
 */
@Entity(
    tableName = "cash_entries",
    indices = [Index(value = ["entryUuid"], unique = true), Index("categoryId"), Index("localDate")]
)
data class CashEntryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val entryUuid: String,
    val kind: String,
    val categoryId: Long,
    val amountPaisa: Long,
    val entryDate: Long,
    val localDate: String,
    val note: String = "",
    val createdAt: Long,
    val updatedAt: Long
)
