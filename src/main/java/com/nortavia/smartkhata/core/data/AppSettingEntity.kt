/*
 * Room row for app_settings: one string value per key, plus its update time.
 */
package com.nortavia.smartkhata.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_settings")
data class AppSettingEntity(
    @PrimaryKey val key: String,
    val value: String,
    val updatedAt: Long
)
