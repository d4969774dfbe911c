/*
 * Deletes the ledger entry being edited, found by its id, through the activity's repository, with
 * no feedback shown here.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.core.data.LedgerEntryEntity

internal class DeleteLedgerEntryBlock(
    private val activity: MainActivity,
    private val editing: LedgerEntryEntity
 ) {
    suspend operator fun invoke() {
        activity.repo.deleteLedgerEntry(editing.id)
    }
}
