/*
 * Handles the save tap on the party sheet: it ignores repeat taps while a save runs, reads the
 * chosen party type and launches PartySaveJob in the activity's lifecycle scope, which clears the
 * shared isSaving flag afterwards.
 */
package com.nortavia.smartkhata.ui

import android.widget.EditText
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.nortavia.smartkhata.core.data.PartyWithBalance
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

// Save new/edited party
internal class PartySaveClick(
    private val isSaving: Ref.BooleanRef,
    private val typeSpinner: Spinner,
    private val activity: MainActivity,
    private val editing: PartyWithBalance?,
    private val nameInput: EditText,
    private val phoneInput: EditText,
    private val noteInput: EditText,
    private val sheet: BottomSheetDialog
) : () -> Unit {
    override fun invoke() {
        if (isSaving.element) return
        isSaving.element = true
        // The type is read before the launch, so the job uses the type chosen at tap time; with
        // nothing selected it falls back to "CUSTOMER".
        val selectedType = typeSpinner.selectedItem?.toString() ?: "CUSTOMER"

        activity.lifecycleScope.launch {
            PartySaveJob(
                editing,
                activity,
                nameInput,
                phoneInput,
                selectedType,
                noteInput,
                isSaving,
                sheet
            ).save()
        }
    }
}
