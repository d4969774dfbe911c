/*
 * Performs one save of the ledger entry form on the caller's coroutine. It adds an entry when
 * editing is null and updates the existing entry otherwise, passing the raw text of the amount,
 * date and note fields. It then clears isSaving and either closes the sheet or shows the failure
 * message.
 */
package com.nortavia.smartkhata.ui

import android.widget.EditText
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.nortavia.smartkhata.core.data.LedgerEntryEntity
import kotlin.jvm.internal.Ref

internal class LedgerEntrySaveJob(
    private val editing: LedgerEntryEntity?,
    private val activity: MainActivity,
    private val entryUuid: String,
    private val partyId: Long,
    private val defaultDirection: String,
    private val amtInput: EditText,
    private val dateInput: EditText,
    private val noteInput: EditText,
    private val isSaving: Ref.BooleanRef,
    private val sheet: BottomSheetDialog
) {
    suspend fun save() {
        val result = if (editing == null) {
            activity.repo.addLedgerEntryIdempotent(
                entryUuid = entryUuid,
                partyId = partyId,
                direction = defaultDirection,
                amountRaw = amtInput.text.toString(),
                localDate = dateInput.text.toString(),
                note = noteInput.text.toString()
            )
        } else {
            // The direction is taken from the entry being edited, so defaultDirection applies only
            // to new entries.
            activity.repo.updateLedgerEntry(
                entryId = editing.id,
                direction = editing.direction,
                amountRaw = amtInput.text.toString(),
                localDate = dateInput.text.toString(),
                note = noteInput.text.toString()
            )
        }
        // The flag is cleared before the result is handled, so after a failure the same sheet
        // stays open and save can be tapped again.
        isSaving.element = false

        result
            .onSuccess { sheet.dismiss() }
            .onFailure {
                Toast.makeText(
                    activity,
                    it.message ?: "Invalid entry",
                    Toast.LENGTH_SHORT
                ).show()
            }
    }
}
