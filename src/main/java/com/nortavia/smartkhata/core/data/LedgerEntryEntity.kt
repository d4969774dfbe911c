package com.nortavia.smartkhata.core.data

/**
 * Amounts are whole paisa; note defaults to an empty string.
 */
data class LedgerEntryEntity(
    val id: Long = 0,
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
