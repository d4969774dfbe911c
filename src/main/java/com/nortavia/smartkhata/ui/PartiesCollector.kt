/*
 * Redraws the active tab on each party list, but only on the PARTIES tab while no party is
 * selected.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.core.data.PartyWithBalance

internal class PartiesCollector(private val activity: MainActivity) {
    suspend operator fun invoke(list: List<PartyWithBalance>) {
        if (activity.activeTab == "PARTIES" && activity.viewModel.selectedPartyId.value == null) activity.renderActiveTab()
    }
}
