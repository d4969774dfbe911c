/*
 * Saves the business profile from five text fields through the activity's repository and reports
 * the outcome with a toast.
 */
package com.nortavia.smartkhata.ui

import android.widget.EditText
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class SaveBusinessProfileBlock(
    private val activity: MainActivity,
    private val shopInput: EditText,
    private val ownerInput: EditText,
    private val phoneInput: EditText,
    private val cityInput: EditText,
    private val emailInput: EditText,
    private val sheet: BottomSheetDialog
) {
    suspend operator fun invoke() {
        // Field text is passed as typed, and on failure the repository's message is shown as it
        // is.
        activity.repo.saveBusinessProfile(
            name = shopInput.text.toString(),
            ownerName = ownerInput.text.toString(),
            phone = phoneInput.text.toString(),
            city = cityInput.text.toString(),
            email = emailInput.text.toString()
        )
            .onSuccess {
                Toast.makeText(activity, "Business profile saved.", Toast.LENGTH_SHORT).show()
                sheet.dismiss()
                // The active tab is redrawn only after a successful save so it shows the stored
                // profile, and on failure the sheet stays open.
                activity.renderActiveTab()
            }
            .onFailure { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
    }
}
