/*
 * Handles the save tap on the ledger entry sheet: it blocks repeat taps and then runs
 * LedgerEntrySaveJob in the activity's lifecycle scope, which clears the shared isSaving flag when
 * the repository returns.
 */
package com.nortavia.smartkhata.ui

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.nortavia.smartkhata.core.data.LedgerEntryEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

// Save new/edited ledger entry
internal class LedgerEntrySaveClick(
    private val isSaving: Ref.BooleanRef,
    private val activity: MainActivity,
    private val editing: LedgerEntryEntity?,
    private val entryUuid: String,
    private val partyId: Long,
    private val defaultDirection: String,
    private val amtInput: EditText,
    private val dateInput: EditText,
    private val noteInput: EditText,
    private val sheet: BottomSheetDialog
) : () -> Unit {
    override fun invoke() {
        // Because the flag is set before the launch, a tap that arrives while a save is running is
        // dropped instead of starting a second save.
        if (isSaving.element) return
        isSaving.element = true
        activity.lifecycleScope.launch {
            // Every tap on this handler passes the same entryUuid, so a retried save of a new
            // entry reuses one identifier.
            LedgerEntrySaveJob(
                editing,
                activity,
                entryUuid,
                partyId,
                defaultDirection,
                amtInput,
                dateInput,
                noteInput,
                isSaving,
                sheet,
            ).save()
        }
    }
}
