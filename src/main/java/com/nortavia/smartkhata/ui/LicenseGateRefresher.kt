/*
 * Each invocation hands straight off to the activity's local license check, without using the
 * given scope.
 */
package com.nortavia.smartkhata.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Re-evaluates the local license gate.
 */
internal class LicenseGateRefresher(private val activity: MainActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.evaluateLocalLicenseGate()
    }
}
