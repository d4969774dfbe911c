/*
 * Writes the five totals of one DashboardSummaryState into their text views, each through
 * formatPkr with its sign kept, unlike the party detail balance, which is passed through abs
 * first.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.core.domain.MoneyPaisa

/**
 * Shows the dashboard summary totals.
 */
internal class SumStateCollector(private val activity: MainActivity) {
    suspend operator fun invoke(sum: DashboardSummaryState) {
        activity.tvSumToReceive.text = MoneyPaisa.formatPkr(sum.totalToReceivePaisa)
        activity.tvSumToPay.text = MoneyPaisa.formatPkr(sum.totalToPayPaisa)
        activity.tvSumTodayIn.text = MoneyPaisa.formatPkr(sum.todayIncomePaisa)
        activity.tvSumTodayOut.text = MoneyPaisa.formatPkr(sum.todayExpensePaisa)
        activity.tvSumMtdNet.text = MoneyPaisa.formatPkr(sum.mtdNetPaisa)
    }
}
