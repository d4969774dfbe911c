/*
 * Click handler for the add-category sheet that reads the chosen kind from the spinner and starts
 * the save coroutine in the activity's lifecycle scope.
 */
package com.nortavia.smartkhata.ui

import android.widget.EditText
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch

internal class AddCategoryClick(
    private val kindSpinner: Spinner,
    private val activity: MainActivity,
    private val nameInput: EditText,
    private val sheet: BottomSheetDialog
) : () -> Unit {
                override fun invoke() {
                    // With no spinner selection the kind falls back to EXPENSE.
                    val kind = kindSpinner.selectedItem?.toString() ?: "EXPENSE"
                    activity.lifecycleScope.launch {
                        AddCategoryBlock(activity,nameInput,kind,sheet)()
                    }
                }
            }
