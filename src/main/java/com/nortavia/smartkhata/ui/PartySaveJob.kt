/*
 * Saves the party form on the caller's coroutine. It creates a party when editing is null and
 * updates the party with editing.id otherwise, passing the same raw field text in both cases.
 * Afterwards it clears isSaving, then closes the sheet on success or shows the failure message in
 * a short toast.
 */
package com.nortavia.smartkhata.ui

import android.widget.EditText
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.nortavia.smartkhata.core.data.PartyWithBalance
import kotlin.jvm.internal.Ref

internal class PartySaveJob(
    private val editing: PartyWithBalance?,
    private val activity: MainActivity,
    private val nameInput: EditText,
    private val phoneInput: EditText,
    private val selectedType: String,
    private val noteInput: EditText,
    private val isSaving: Ref.BooleanRef,
    private val sheet: BottomSheetDialog
) {
    suspend fun save() {
        val result = if (editing == null) {
            activity.repo.createParty(
                name = nameInput.text.toString(),
                phone = phoneInput.text.toString(),
                type = selectedType,
                addressNote = noteInput.text.toString()
            )
        } else {
            activity.repo.updateParty(
                partyId = editing.id,
                name = nameInput.text.toString(),
                phone = phoneInput.text.toString(),
                type = selectedType,
                addressNote = noteInput.text.toString()
            )
        }
        // Resetting the flag before the result branch lets the user correct the form and save
        // again after a failure.
        isSaving.element = false

        result
            .onSuccess { sheet.dismiss() }
            .onFailure {
                Toast.makeText(
                    activity,
                    it.message ?: "Validation failed",
                    Toast.LENGTH_SHORT
                ).show()
            }
    }
}
