/*
 * Runs a two-step gateway payment. It starts an order for the plan on an IO thread, and only if
 * that succeeds does it confirm the returned order number with the transaction id. A confirmed
 * order moves the screen to the pending step, and the activity's isPayStartInFlight flag is
 * cleared after a failed start or once the confirm returns.
 */
package com.nortavia.smartkhata.ui

import android.widget.Toast
import com.nortavia.smartkhata.account.model.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Starts a payment order for the plan, then confirms it with the submitted transaction id.
internal suspend fun AccountLicenseActivity.runGatewayPayment(
    planCode: String,
    gwId: String,
    tid: String
) {
    val startRes = withContext(Dispatchers.IO) { apiClient.startPaymentOrder(planCode, gwId) }
    if (startRes is ApiResult.Success) {
        val confirmRes =
            withContext(Dispatchers.IO) { apiClient.confirmPaymentOrder(startRes.data.orderNo, tid) }
        // The flag is cleared before the confirm result is checked, so both a successful and a
        // failed confirm allow another attempt.
        isPayStartInFlight = false
        if (confirmRes is ApiResult.Success) {
            Toast.makeText(
                this,
                "TID submitted! Order #${startRes.data.orderNo} pending approval.",
                Toast.LENGTH_LONG
            ).show()
            // Switching to PENDING and then redrawing the tabs and the body shows the
            // waiting-for-approval view.
            activeStep = "PENDING"
            renderStepTabs()
            renderActiveStep()
        } else if (confirmRes is ApiResult.Failure)
            Toast.makeText(
                this,
                confirmRes.userMessage,
                Toast.LENGTH_LONG
            ).show()
    } else if (startRes is ApiResult.Failure) {
        isPayStartInFlight = false
        Toast.makeText(this, startRes.userMessage, Toast.LENGTH_LONG)
            .show()
    }
}
