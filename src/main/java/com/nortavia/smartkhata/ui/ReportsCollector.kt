/*
 * Redraws the active tab when a category summary list arrives, but only while REPORTS is active.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.core.data.CategorySummaryRow

internal class ReportsCollector(private val activity: MainActivity) {
    suspend operator fun invoke(list: List<CategorySummaryRow>) {
        if (activity.activeTab == "REPORTS") activity.renderActiveTab()
    }
}
