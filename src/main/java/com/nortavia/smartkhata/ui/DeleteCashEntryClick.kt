/*
 * Launches the cash-entry delete in the activity's lifecycle scope so a plain click callback can
 * start the suspend call, and destroying the activity cancels it.
 */
package com.nortavia.smartkhata.ui

import androidx.lifecycle.lifecycleScope
import com.nortavia.smartkhata.core.data.CashEntryWithCategory
import kotlinx.coroutines.launch

internal class DeleteCashEntryClick(
    private val activity: MainActivity,
    private val ce: CashEntryWithCategory
)  : () -> Unit {
            override fun invoke() {
                activity.lifecycleScope.launch {
                    DeleteCashEntryBlock(activity,ce)()
                }
            }
        }
