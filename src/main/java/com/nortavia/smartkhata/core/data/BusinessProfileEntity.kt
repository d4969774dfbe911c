package com.nortavia.smartkhata.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The single shop profile row; the repository always writes it with id 1.
 */
@Entity(tableName = "business_profile")
data class BusinessProfileEntity(
    @PrimaryKey val id: Long = 1,
    val name: String,
    val ownerName: String,
    val phone: String,
    val city: String,
    val email: String = "",
    val currency: String = "PKR",
    val createdAt: Long,
    val updatedAt: Long
)
