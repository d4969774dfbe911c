/*
 * Redraws the active tab when a history list arrives, but only while HISTORY is active; the list
 * is not passed on.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.core.data.UnifiedHistoryItem

internal class HistoryCollector(private val activity: MainActivity) {
    suspend operator fun invoke(list: List<UnifiedHistoryItem>) {
        if (activity.activeTab == "HISTORY") activity.renderActiveTab()
    }
}
