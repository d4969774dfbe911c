/*
 * Passes statement entries to the activity only while a party is selected; with none selected they
 * are dropped.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.core.data.LedgerEntryEntity

internal class PartyEntriesCollector(private val activity: MainActivity) {
    suspend operator fun invoke(entries: List<LedgerEntryEntity>) {
        if (activity.viewModel.selectedPartyId.value != null) activity.renderPartyStatementEntries(entries)
    }
}
