/*
 * Holds dashboard money totals as whole paisa, all defaulting to zero, plus a derived
 * month-to-date net.
 */
package com.nortavia.smartkhata.ui

data class DashboardSummaryState(
    val totalToReceivePaisa: Long = 0,
    val totalToPayPaisa: Long = 0,
    val todayIncomePaisa: Long = 0,
    val todayExpensePaisa: Long = 0,
    val mtdIncomePaisa: Long = 0,
    val mtdExpensePaisa: Long = 0
) {
    /**
     * Computed on each read, not stored, and negative when expense exceeds income, e.g. 500 - 800
     * = -300.
     */
    val mtdNetPaisa: Long get() = mtdIncomePaisa - mtdExpensePaisa
}
