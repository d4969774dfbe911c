/*
 * Room table of ledger entries, each tied to a party and carrying an entryUuid that the unique
 * index keeps from repeating.
 */
package com.nortavia.smartkhata.core.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * CASCADE deletes a party's entries along with the party row, and the partyId and localDate
 * indexes match the per-party, date-ordered query.
 */
@Entity(
    tableName = "ledger_entries",
    foreignKeys = [ForeignKey(entity = PartyEntity::class, parentColumns = ["id"], childColumns = ["partyId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["entryUuid"], unique = true), Index("partyId"), Index("localDate")]
)
data class LedgerEntryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val entryUuid: String,
    val partyId: Long,
    val direction: String,
    val amountPaisa: Long,
    val entryDate: Long,
    val localDate: String,
    val note: String = "",
    val createdAt: Long,
    val updatedAt: Long,
)
