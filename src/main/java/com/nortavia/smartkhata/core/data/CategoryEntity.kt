package com.nortavia.smartkhata.core.data

/**
 * With the defaults, a new category needs only name, kind and createdAt.
 */
data class CategoryEntity(
    val id: Long = 0,
    val name: String,
    val kind: String,
    val isDefault: Boolean = false,
    val createdAt: Long,
)
