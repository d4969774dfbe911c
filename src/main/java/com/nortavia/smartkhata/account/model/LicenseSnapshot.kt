package com.nortavia.smartkhata.account.model

// ─── LICENSE SNAPSHOT ────────────────────────────────────────────────────────

data class LicenseSnapshot(
    val status: ServerLicenseStatus = ServerLicenseStatus.NONE,
    val expiresAtMs: Long = 0L,
    val daysLeft: Int = 0,
    val planName: String = "",
    val bannedReason: String = "",
    val lastCheckWallMs: Long = 0L,   // when phone last reached server
    val lastServerTimeMs: Long = 0L,    // server ts in last response
    val pendingOrderNo: String = ""
)
