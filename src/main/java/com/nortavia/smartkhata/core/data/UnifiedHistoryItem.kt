/*
 * A plain, non-entity row shape pairing a source type and record id with amount, date and note.
 */
package com.nortavia.smartkhata.core.data

data class UnifiedHistoryItem(
    val sourceType: String,
    val recordId: Long,
    val title: String,
    val subType: String,
    val amountPaisa: Long,
    val localDate: String,
    val entryDate: Long,
    val note: String
)
