/*
 * Maps loosely worded license status strings from the server onto five fixed states.
 */
package com.nortavia.smartkhata.account.model

enum class ServerLicenseStatus {
    ACTIVE,
    PENDING,
    EXPIRED,
    BANNED,
    NONE;

    companion object {
        fun fromWire(raw: String?): ServerLicenseStatus {
            // Input is trimmed and lowercased first, so " Suspended " maps to BANNED; null, blank
            // or unrecognised text falls through to NONE.
            return when (raw?.trim()?.lowercase()) {
                "active", "approved" -> ACTIVE
                "pending", "waiting", "under_review" -> PENDING
                "expired", "plan_expired" -> EXPIRED
                "banned", "suspended", "blocked", "rejected" -> BANNED
                else -> NONE
            }
        }
    }
}
