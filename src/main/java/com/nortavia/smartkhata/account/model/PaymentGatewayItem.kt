/*
 * Immutable record of one payment gateway's account details and instructions, all as plain
 * strings.
 */
package com.nortavia.smartkhata.account.model

data class PaymentGatewayItem(
    val id: String,
    val name: String,
    val accountTitle: String,
    val accountNumber: String,
    val iban: String,
    val instructions: String,
)
