/*
 * Saves the business profile through the activity's repo, then sends the registration with the
 * password on the IO dispatcher and clears the busy flag. On success it clears the stored tokens
 * and switches to the LOGIN step. On failure it shows the result's userMessage.
 */
package com.nortavia.smartkhata.ui

import android.widget.Toast
import com.nortavia.smartkhata.account.model.ApiResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RegisterSubmitCoroutine(
    private val activity: AccountLicenseActivity,
    private val shop: String,
    private val owner: String,
    private val phone: String,
    private val city: String,
    private val email: String,
    private val isBusy: Ref.BooleanRef,
    private val pass: String,
) {
    suspend operator fun invoke() {
        // The profile is saved before the request, so it is kept even when registration fails.
        activity.repo.saveBusinessProfile(
            shop,
            owner,
            phone,
            city,
            email,
        )
        val res = withContext(Dispatchers.IO) {
            activity.registerStoreSetupRequest(shop, owner, phone, city, email, pass)
        }
        // The flag is cleared before branching, so the form can be submitted again after success
        // or failure.
        isBusy.element = false
        when (res) {
            is ApiResult.Success -> {
                // Clearing the tokens forces a fresh login with the new password, as the toast
                // tells the user.
                activity.accountStore.clearTokens()
                Toast.makeText(
                    activity,
                    "Account registered! Please log in with your password.",
                    Toast.LENGTH_LONG,
                ).show()
                activity.activeStep = "LOGIN"
                activity.renderStepTabs()
                activity.renderActiveStep()
            }

            is ApiResult.Failure ->
                Toast.makeText(activity, res.userMessage, Toast.LENGTH_LONG).show()

            else -> {}
        }
    }
}
