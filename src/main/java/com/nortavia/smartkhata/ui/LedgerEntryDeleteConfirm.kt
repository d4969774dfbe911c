/*
 * Runs the confirmed deletion of one ledger entry as a coroutine in the activity's lifecycle
 * scope, so the confirm callback returns at once.
 */
package com.nortavia.smartkhata.ui

import androidx.lifecycle.lifecycleScope
import com.nortavia.smartkhata.core.data.LedgerEntryEntity
import kotlinx.coroutines.launch

// Delete a ledger entry (recalculates balance)
internal class LedgerEntryDeleteConfirm(private val activity: MainActivity, private val editing: LedgerEntryEntity) : () -> Unit{
    override fun invoke() {
        activity.lifecycleScope.launch { DeleteLedgerEntryBlock(activity,editing)() }
    }
}
