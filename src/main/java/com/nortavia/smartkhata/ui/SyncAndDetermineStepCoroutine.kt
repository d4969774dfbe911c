/*
 * Fetches app config, license, plans and gateways through apiClient, one call after another, and
 * returns the four results in a Quad in that order. The license call passes whether an access
 * token is stored. No dispatcher switch happens here, so the calls run on the caller's context.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.account.model.ApiResult
import com.nortavia.smartkhata.account.model.LicenseSnapshot
import com.nortavia.smartkhata.account.model.PaymentGatewayItem
import com.nortavia.smartkhata.account.model.PlanItem
import com.nortavia.smartkhata.account.model.SupportConfig
import kotlinx.coroutines.CoroutineScope

class SyncAndDetermineStepCoroutine(private val activity: AccountLicenseActivity) {
    suspend operator fun invoke(scope: CoroutineScope): AccountLicenseActivity.Quad<ApiResult<SupportConfig>, ApiResult<LicenseSnapshot>, ApiResult<List<PlanItem>>,
            ApiResult<List<PaymentGatewayItem>>> {
        // Results are kept as they are; a Failure from one call does not stop the later calls, so
        // callers must check each slot.
        val config = activity.apiClient.fetchAppConfig()
        val license = activity.apiClient.fetchAppLicense(activity.accountStore.getAccessToken().isNotBlank())
        val plans = activity.apiClient.fetchPlans()
        val gateways = activity.apiClient.fetchGateways()
        return AccountLicenseActivity.Quad(config, license, plans, gateways)
    }
}
