/*
 * Acts as the register button's click handler: it trims and checks the form fields, then launches
 * RegisterSubmitCoroutine on the activity's lifecycleScope. The shared isBusy ref stops double
 * submission; it is set here before the launch and cleared by the coroutine once the request
 * returns.
 */
package com.nortavia.smartkhata.ui

import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class RegisterSubmitClick(
    private val isBusy: Ref.BooleanRef,
    private val shopIn: EditText,
    private val ownerIn: EditText,
    private val phoneIn: EditText,
    private val emailIn: EditText,
    private val cityIn: EditText,
    private val passIn: EditText,
    private val activity: AccountLicenseActivity,
) : () -> Unit {
    override fun invoke() {
        // Taps are ignored while a submission is still in flight.
        if (isBusy.element) return
        val shop = shopIn.text.toString().trim()
        val owner = ownerIn.text.toString().trim()
        val phone = phoneIn.text.toString().trim()
        val email = emailIn.text.toString().trim()
        val city = cityIn.text.toString().trim()
        // The password is not trimmed, so spaces count toward its length.
        val pass = passIn.text.toString()

        // Email and city have no minimum length; a 5-character phone such as "12345" fails the
        // 7-character check.
        if (shop.length < 2 || owner.length < 2 || phone.length < 7 || pass.length < 6) {
            Toast.makeText(
                activity,
                "Please fill all required fields and a 6+ char password.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }

        // The flag is set before launching, so a second tap before the coroutine runs is also
        // ignored.
        isBusy.element = true
        activity.lifecycleScope.launch {
            RegisterSubmitCoroutine(
                activity,
                shop,
                owner,
                phone,
                city,
                email,
                isBusy,
                pass,
            ).invoke()
        }
    }
}
