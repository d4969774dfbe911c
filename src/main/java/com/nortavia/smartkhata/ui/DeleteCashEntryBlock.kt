/*
 * Deletes one cash entry, found by its id, through the activity's repository, with no user
 * feedback here.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.core.data.CashEntryWithCategory

internal class DeleteCashEntryBlock(
    private val activity: MainActivity,
    private val ce: CashEntryWithCategory
) {
    suspend operator fun invoke() {
        activity.repo.deleteCashEntry(ce.id)
    }
}
