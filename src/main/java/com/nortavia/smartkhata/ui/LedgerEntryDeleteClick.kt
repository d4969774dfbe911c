/*
 * Turns a delete tap on the ledger entry sheet into two steps: close the edit sheet, then ask for
 * confirmation before anything is deleted.
 */
package com.nortavia.smartkhata.ui

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.nortavia.smartkhata.core.data.LedgerEntryEntity
import com.nortavia.smartkhata.core.domain.MoneyPaisa

internal class LedgerEntryDeleteClick(
    private val sheet: BottomSheetDialog,
    private val activity: MainActivity,
    private val editing: LedgerEntryEntity) : () -> Unit {
    override fun invoke() {
        sheet.dismiss()
        // The amount is formatted from paisa only for display, and the entry is removed only if
        // the user confirms, through LedgerEntryDeleteConfirm as the action callback.
        activity.showBottomSheetConfirm(
            title = "Delete Ledger Entry?",
            message = "Remove this ${MoneyPaisa.formatPkr(editing.amountPaisa)} entry? " +
                    "Party balance and reports will recalculate immediately.",
            actionTitle = "Delete",
            onAction = LedgerEntryDeleteConfirm(activity,editing)
        )
    }
}
