/*
 * Holds a started payment order's number, whole-rupee amount, plan code, gateway name and untyped
 * status text.
 */
package com.nortavia.smartkhata.account.model

data class PayOrderStartResult(
    val orderNo: String,
    val amountRupees: Int,
    val planCode: String,
    val gatewayName: String,
    val status: String
)
