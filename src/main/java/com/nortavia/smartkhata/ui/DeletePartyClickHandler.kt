/*
 * Deletes a party together with its entries on the activity's lifecycle scope, then closes the
 * full-page party view.
 */
package com.nortavia.smartkhata.ui

import androidx.lifecycle.lifecycleScope
import com.nortavia.smartkhata.core.data.PartyWithBalance
import kotlinx.coroutines.launch

internal class DeletePartyClickHandler(
    private val activity: MainActivity,
    private val party: PartyWithBalance
) : () -> Unit {

    override fun invoke() {
        activity.lifecycleScope.launch {
            activity.repo.deletePartyAndEntriesCascade(party.id)
            // Reached only after the delete call returns.
            activity.viewModel.openPartyFullPage(null)
        }
    }
}
