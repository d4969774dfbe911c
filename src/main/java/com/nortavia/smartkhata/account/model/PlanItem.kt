/*
 * Immutable plan record pairing a month count and whole-rupee price with display text.
 */
package com.nortavia.smartkhata.account.model

data class PlanItem(
    val code: String,
    val name: String,
    val months: Int,
    val priceRupees: Int,
    val badge: String,
    val features: List<String>,
)
