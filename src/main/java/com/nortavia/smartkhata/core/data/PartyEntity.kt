/*
 * Room entity whose rows form the parties table.
 */
package com.nortavia.smartkhata.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "parties")
data class PartyEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String = "",
    val type: String = "CUSTOMER",
    val addressNote: String = "",
    val isArchived: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long
)
