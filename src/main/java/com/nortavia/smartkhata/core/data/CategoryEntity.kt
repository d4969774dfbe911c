/*
 * Room table of categories, where the unique index on name lets a name exist only once, whatever
 * its kind.
 */
package com.nortavia.smartkhata.core.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "categories", indices = [Index(value = ["name"], unique = true)])
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val kind: String,
    val isDefault: Boolean = false,
    val createdAt: Long,
)
