/*
 * Support contact and sync-interval settings; the default sync of 360 minutes is six hours.
 */
package com.nortavia.smartkhata.account.model

data class SupportConfig(
    val whatsapp: String = "920000000000",
    val hours: String = "10:00 AM – 10:00 PM PKT",
    val syncMinutes: Int = 360,
)
