/*
 * Saves a new category from the typed name and the given kind through the activity's repository,
 * and reports the outcome with a toast.
 */
package com.nortavia.smartkhata.ui

import android.widget.EditText
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class AddCategoryBlock(
    private val activity: MainActivity,
    private val nameInput: EditText,
    private val kind: String,
    private val sheet: BottomSheetDialog
) {
    suspend operator fun invoke() {
        activity.repo.addCategory(name = nameInput.text.toString(), kind)
            .onSuccess {
                Toast.makeText(activity, "Category added.", Toast.LENGTH_SHORT).show()
                // The sheet closes only on success, so after a failure the typed name stays
                // editable for another try.
                sheet.dismiss()
            }
            .onFailure { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
    }
}
