/*
 * Polls every 20 seconds, while the scope is active, for the result of a pending license payment,
 * and moves the activity to another step once the license comes back ACTIVE or BANNED. Each pass
 * reads the stored license snapshot. If the snapshot has a pending order number, the loop checks
 * that order's status through apiClient. Otherwise it fetches the whole license again. It shares
 * activeStep, accountStore and apiClient with the activity, and after changing activeStep it
 * redraws the tabs before the active step.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.account.model.ApiResult
import com.nortavia.smartkhata.account.model.ServerLicenseStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class PendingPollerCoroutine(private val activity: AccountLicenseActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // The delay comes before the first check, so the first poll happens 20 seconds after
            // the loop starts.
            delay(20_000)
            val snap = activity.accountStore.getLicenseSnapshot()
            // The pass is skipped only when neither the visible step nor the stored status is
            // PENDING; for example, activeStep "PLANS" with a stored PENDING status still polls.
            if (activity.activeStep != "PENDING" &&
                snap.status != ServerLicenseStatus.PENDING
            ) continue

            val orderNo = snap.pendingOrderNo
            // A blank order number falls back to a full license fetch, passing whether an access
            // token is stored.
            if (orderNo.isNotBlank()) {
                val res = withContext(Dispatchers.IO) {
                    activity.apiClient.checkPaymentOrderStatus(orderNo)
                }
                if (res is ApiResult.Success &&
                    (res.data.status == ServerLicenseStatus.ACTIVE ||
                            res.data.status == ServerLicenseStatus.BANNED)
                ) {
                    // BANNED leads to the BANNED step and ACTIVE to PLANS; failures and other
                    // statuses leave the step unchanged until the next pass.
                    activity.activeStep = if (res.data.status == ServerLicenseStatus.BANNED)
                        "BANNED" else "PLANS"
                    activity.renderStepTabs()
                    activity.renderActiveStep()
                }
            } else {
                val res = withContext(Dispatchers.IO) {
                    activity.apiClient.fetchAppLicense(activity.accountStore.getAccessToken().isNotBlank())
                }
                if (res is ApiResult.Success &&
                    (res.data.status == ServerLicenseStatus.ACTIVE ||
                            res.data.status == ServerLicenseStatus.BANNED)
                ) {
                    activity.activeStep = if (res.data.status == ServerLicenseStatus.BANNED)
                        "BANNED" else "PLANS"
                    activity.renderStepTabs()
                    activity.renderActiveStep()
                }
            }
        }
    }
}
