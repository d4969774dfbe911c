/*
 * Redraws the active tab when a cashbook list arrives, but only while CASHBOOK is active; the list
 * itself is not passed on.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.core.data.CashEntryWithCategory

internal class CashbookCollector(private val activity: MainActivity) {
    suspend operator fun invoke(list: List<CashEntryWithCategory>) {
        if (activity.activeTab == "CASHBOOK") activity.renderActiveTab()
    }
}
