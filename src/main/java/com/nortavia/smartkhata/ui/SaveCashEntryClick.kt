/*
 * Click handler for saving a cash entry that blocks repeat taps with a shared flag, picks the
 * category from the spinner and launches the save in the activity's lifecycle scope.
 */
package com.nortavia.smartkhata.ui

import android.widget.EditText
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.nortavia.smartkhata.core.data.CategoryEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class SaveCashEntryClick(
    private val isSaving: Ref.BooleanRef,
    private val cats: List<CategoryEntity>,
    private val catSpinner: Spinner,
    private val activity: MainActivity,
    private val entryUuid: String,
    private val kind: String,
    private val amtInput: EditText,
    private val dateInput: EditText,
    private val noteInput: EditText,
    private val sheet: BottomSheetDialog
) : () -> Unit {
                override fun invoke() {
                    // Ignore taps while a save is still running
                    if (isSaving.element) return
                    // The flag is set before launching, so a second tap that arrives before the
                    // coroutine runs is already ignored, and SaveCashEntryBlock clears it when the
                    // repository call ends.
                    isSaving.element = true
                    // Falls back to the first category when the spinner position is out of range,
                    // for example -1 with no selection, and first() throws if cats is empty.
                    val selectedCat = cats.getOrNull(catSpinner.selectedItemPosition) ?: cats.first()
                    activity.lifecycleScope.launch {
                        SaveCashEntryBlock(
                            activity,
                            entryUuid,
                            kind,
                            selectedCat,
                            amtInput,
                            dateInput,
                            noteInput,
                            isSaving,
                            sheet
                        )()
                    }
                }
            }
