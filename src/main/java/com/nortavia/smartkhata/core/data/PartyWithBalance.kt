/*
 * A plain row shape, not a Room entity, holding a party's columns plus balance and entry count.
 */
package com.nortavia.smartkhata.core.data

data class PartyWithBalance(
    val id: Long,
    val name: String,
    val phone: String,
    val type: String,
    val addressNote: String,
    val isArchived: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val balancePaisa: Long,
    val entryCount: Int
)
