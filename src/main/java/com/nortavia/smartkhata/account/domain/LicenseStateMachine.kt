package com.nortavia.smartkhata.account.domain

import com.nortavia.smartkhata.account.model.ApiErrorCode
import com.nortavia.smartkhata.account.model.LicenseSnapshot
import com.nortavia.smartkhata.account.model.ServerLicenseStatus

/**
 * LicenseStateMachine — Pure-logic offline gate evaluator.
 */
object LicenseStateMachine {

    // ── Evaluation Constants ──────────────────────────────────────────────────
    const val DEFAULT_OFFLINE_GRACE_DAYS = 7
    /**
     * 600,000 ms. A clock reading up to 10 minutes behind a recorded time is tolerated before it
     * counts as a rollback.
     */
    private const val CLOCK_SKEW_TOLERANCE_MS = 10 * 60 * 1000L  // 10 min tolerance
    private const val MILLIS_PER_DAY = 24 * 60 * 60 * 1000L

    /**
     * A decision response representing what the UI should do.
     */
    sealed class GateDecision(open val canWriteEntries: Boolean, open val canViewAndExport: Boolean = true) {
        /** Active and valid. Allow full usage. */
        data class AllowFullUse(val planName: String, val daysLeft: Int, val isOfflineGrace: Boolean) : GateDecision(true, true)
        /** Setup incomplete. Show setup or plan selection. */
        data object ShowSetupOrPlans : GateDecision(true, true)
        /** Expired plan. Block adding entries. Allow viewing and exporting. */
        data class ShowRenewalReadOnly(val planName: String, val expiredAtMs: Long) : GateDecision(false, true)
        /** Pending initial activation. Show pending approval. */
        data class ShowPendingApproval(val pendingOrderNo: String) : GateDecision(false, true)
        /** Banned license. Block editing entirely. Allow viewing and exporting. */
        data class ShowBannedReadOnly(val bannedReason: String) : GateDecision(false, true)
        /** Offline grace ended or clock rollback detected. Prompt user to connect online. */
        data class RequireOnlineRecheck(val reason: String, val isClockRollback: Boolean) : GateDecision(false, true)
    }

    /**
     * Evaluates the current state of the user license locally to determine access rights.
     *
     * @param snapshot The last saved persisted local subscription/auth state.
     * @param currentWallMs The current device absolute millisecond timestamp.
     * @param isOnline True if the device is currently connected to an online network state.
     * @param offlineGraceDays Offline grace period in days.
     * @return A [GateDecision] defining the required user interface variant to load.
     */
    fun evaluate(
        snapshot: LicenseSnapshot,
        currentWallMs: Long,
        isOnline: Boolean,
        offlineGraceDays: Int = DEFAULT_OFFLINE_GRACE_DAYS
    ): GateDecision {
        // [1] Clock Shift/Rollback Detection
        val clockRollbackDetectedLocal = snapshot.lastCheckWallMs > 0 && (currentWallMs + CLOCK_SKEW_TOLERANCE_MS < snapshot.lastCheckWallMs)
        // This catches a device clock set behind the last server-reported time, even if the local
        // check time was also moved. A zero timestamp means it was never recorded, so that check
        // is skipped.
        val clockRollbackDetectedServer = snapshot.lastServerTimeMs > 0 && (currentWallMs + CLOCK_SKEW_TOLERANCE_MS < snapshot.lastServerTimeMs)

        // Rollback is checked before status, so it overrides every status, including BANNED and
        // NONE.
        if (clockRollbackDetectedLocal || clockRollbackDetectedServer) {
            return GateDecision.RequireOnlineRecheck(
                reason = "Device date & time appears to have been moved backwards. Please connect to the internet to verify your licence.",
                isClockRollback = true
            )
        }

        // [2] Account/Store State Gate
        return when (snapshot.status) {
            // BANNED, PENDING and EXPIRED are decided from status alone. Neither expiry nor
            // offline time is looked at for them.
            ServerLicenseStatus.BANNED -> {
                GateDecision.ShowBannedReadOnly(
                    bannedReason = snapshot.bannedReason.ifBlank { "Your account or store licence has been suspended by the administrator." }
                )
            }

            ServerLicenseStatus.PENDING -> {
                GateDecision.ShowPendingApproval(pendingOrderNo = snapshot.pendingOrderNo)
            }

            ServerLicenseStatus.EXPIRED -> {
                GateDecision.ShowRenewalReadOnly(
                    planName = snapshot.planName,
                    expiredAtMs = snapshot.expiresAtMs
                )
            }

            ServerLicenseStatus.ACTIVE -> {
                // Double check that the expiration timestamp hasn't lapsed in device time
                if (snapshot.expiresAtMs > 0 && currentWallMs >= snapshot.expiresAtMs) {
                    return GateDecision.ShowRenewalReadOnly(
                        planName = snapshot.planName,
                        expiredAtMs = snapshot.expiresAtMs
                    )
                }

                // Offline Grace Rule
                if (!isOnline && snapshot.lastCheckWallMs > 0) {
                    // Grace values of zero or below are raised to one day. The default of 7 gives
                    // 604,800,000 ms.
                    val maxAllowedOfflineMs = offlineGraceDays.coerceAtLeast(1) * MILLIS_PER_DAY
                    val offlineDurationMs = currentWallMs - snapshot.lastCheckWallMs

                    if (offlineDurationMs > maxAllowedOfflineMs) {
                        return GateDecision.RequireOnlineRecheck(
                            reason = "Offline grace period ($offlineGraceDays days) has ended. Please connect to the internet briefly to refresh your licence.",
                            isClockRollback = false
                        )
                    }
                }

                // Days left until expiry
                val daysLeft = if (snapshot.expiresAtMs > currentWallMs) {
                    // Integer division drops partial days. For example, 36 hours left gives 1.
                    val diffMs = snapshot.expiresAtMs - currentWallMs
                    (diffMs / MILLIS_PER_DAY).toInt().coerceAtLeast(0)
                } else {
                    // This is reached only when expiresAtMs is 0 or less, because a lapsed
                    // positive expiry already returned above. The stored count is used instead.
                    snapshot.daysLeft
                }

                // isOfflineGrace is true whenever offline, even if there is no recorded check
                // time.
                GateDecision.AllowFullUse(
                    planName = snapshot.planName.ifBlank { "Active Plan" },
                    daysLeft = daysLeft,
                    isOfflineGrace = !isOnline
                )
            }

            ServerLicenseStatus.NONE -> {
                GateDecision.ShowSetupOrPlans
            }
        }
    }

    /**
     * Maps the server error code response to a human-friendly message.
     */
    fun userMessageForError(code: ApiErrorCode, serverMessage: String?): String {
        // With no else branch, any new ApiErrorCode value needs a message here before this
        // compiles.
        return when (code) {
            ApiErrorCode.UNAUTHORIZED,
            ApiErrorCode.INVALID_API_KEY -> "App configuration problem. Please update the app or contact Acme Apps support."
            ApiErrorCode.TOKEN_EXPIRED,
            ApiErrorCode.NO_TOKEN -> "Your session has expired. Please sign in again."
            ApiErrorCode.PLAN_EXPIRED -> "Your subscription plan has expired. Please renew your plan to continue adding entries."
            ApiErrorCode.DEVICE_MISMATCH,
            ApiErrorCode.DEVICE_BLOCKED -> "This account is bound to another device or blocked by the administrator. Please contact support."
            ApiErrorCode.NETWORK_OFFLINE -> "No internet connection. Your local khata records remain safe and accessible offline."
            ApiErrorCode.TIMEOUT -> "Server took too long to respond. Please try again."
            ApiErrorCode.MALFORMED_RESPONSE -> "Received an unexpected response from the server. Please try again shortly."
            ApiErrorCode.SERVER_ERROR -> "Server is temporarily unavailable. Please try again in a few minutes."
            // The server text is shown only for UNKNOWN and only when non-blank. Otherwise the
            // generic message is used.
            ApiErrorCode.UNKNOWN -> serverMessage?.takeIf { it.isNotBlank() } ?: "Could not complete request. Please try again."
        }
    }
}
