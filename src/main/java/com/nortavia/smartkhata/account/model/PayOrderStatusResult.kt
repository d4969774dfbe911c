/*
 * Pairs a payment order number with a typed license status, a message and an expiry time in
 * milliseconds.
 */
package com.nortavia.smartkhata.account.model

data class PayOrderStatusResult(
    val orderNo: String,
    val status: ServerLicenseStatus,
    val message: String,
    val expiresAtMs: Long
)
