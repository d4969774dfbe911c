/*
 * Shows the full-page party container while a party id is set and hides it when null.
 */
package com.nortavia.smartkhata.ui

import android.view.View

internal class PartyIdCollector(private val activity: MainActivity) {
    suspend operator fun invoke(pid: Long?) {
        activity.partyFullPageContainer.visibility = if (pid != null) View.VISIBLE else View.GONE
    }
}
