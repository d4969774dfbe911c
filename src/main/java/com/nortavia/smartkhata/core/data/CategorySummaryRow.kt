/*
 * One per-category aggregate row holding a total amount in paisa and an entry count.
 */
package com.nortavia.smartkhata.core.data

data class CategorySummaryRow(
    val categoryId: Long,
    val categoryName: String,
    val kind: String,
    val totalPaisa: Long,
    val entryCount: Int,
)
