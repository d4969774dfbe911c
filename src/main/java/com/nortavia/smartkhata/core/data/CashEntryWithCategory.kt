/*
 * Holds one cash entry's fields together with the name of its category in a single flat value.
 */
package com.nortavia.smartkhata.core.data

data class CashEntryWithCategory(
    val id: Long,
    val entryUuid: String,
    val kind: String,
    val categoryId: Long,
    val categoryName: String,
    val amountPaisa: Long,
    val entryDate: Long,
    val localDate: String,
    val note: String,
    val createdAt: Long,
    val updatedAt: Long,
)
