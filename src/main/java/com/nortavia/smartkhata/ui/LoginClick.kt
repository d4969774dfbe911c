/*
 * Handles a sign-in tap. Repeat taps are ignored while the shared BooleanRef is set, and the
 * entered credentials must match the account set up on this device before any network call is
 * made. The login then runs on an IO thread and either advances to the plans step or shows the
 * server's message.
 */
package com.nortavia.smartkhata.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.nortavia.smartkhata.account.model.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal fun AccountLicenseActivity.onLoginClick(
    idIn: EditText,
    passIn: EditText,
    tvError: TextView,
    isBusy: Ref.BooleanRef
) {
    // The BooleanRef is owned by the caller, so the busy state lasts across separate clicks.
    if (isBusy.element) return
    // Only the id is trimmed, so spaces around the password still count.
    val idVal = idIn.text.toString().trim()
    val passVal = passIn.text.toString()

    // Only the account set up on this device may sign in.
    if (!accountStore.verifyOwnSetupAccount(idVal, passVal)) {
        val ownErr = "Please use your own Account"
        tvError.text = ownErr
        tvError.visibility = View.VISIBLE
        Toast.makeText(this, ownErr, Toast.LENGTH_LONG).show()
        return
    }

    // Setting the flag before launching makes a second tap during the request return early.
    isBusy.element = true
    tvError.visibility = View.GONE
    lifecycleScope.launch {
        val res = withContext(Dispatchers.IO) {
            apiClient.authLogin(idVal, passVal)
        }
        // The flag is reset on resume before the result is checked, so either outcome lets the
        // user retry.
        isBusy.element = false
        if (res is ApiResult.Success) {
            Toast.makeText(this@onLoginClick, "Signed in successfully.", Toast.LENGTH_SHORT).show()
            activeStep = "PLANS"
            renderStepTabs()
            renderActiveStep()
        } else if (res is ApiResult.Failure) {
            tvError.text = res.userMessage
            tvError.visibility = View.VISIBLE
        }
    }
}
