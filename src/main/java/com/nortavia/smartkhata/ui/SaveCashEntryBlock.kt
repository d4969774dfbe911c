/*
 * Stores one cash entry from the sheet's inputs through the repository's idempotent add, keyed by
 * the entry's UUID, and clears the shared saving flag when the call ends.
 */
package com.nortavia.smartkhata.ui

import android.widget.EditText
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.nortavia.smartkhata.core.data.CategoryEntity
import kotlin.jvm.internal.Ref

internal class SaveCashEntryBlock(
    private val activity: MainActivity,
    private val entryUuid: String,
    private val kind: String,
    private val selectedCat: CategoryEntity,
    private val amtInput: EditText,
    private val dateInput: EditText,
    private val noteInput: EditText,
    private val isSaving: Ref.BooleanRef,
    private val sheet: BottomSheetDialog
) {
    suspend operator fun invoke() {
        // The category id comes from the selection that the click handler made before launching.
        activity.repo.addCashEntryIdempotent(
            entryUuid = entryUuid,
            kind = kind,
            categoryId = selectedCat.id,
            amountRaw = amtInput.text.toString(),
            localDate = dateInput.text.toString(),
            note = noteInput.text.toString()
        )
            .onSuccess {
                // The flag is reset on both paths so the click handler accepts the next tap.
                isSaving.element = false
                sheet.dismiss()
            }
            .onFailure {
                // On failure the sheet stays open so the inputs can be corrected and saved again
                // with the same UUID.
                isSaving.element = false
                Toast.makeText(activity, it.message ?: "Invalid cash entry", Toast.LENGTH_SHORT).show()
            }
    }
}
