/*
 * Sheet action that only closes the given bottom sheet, for use as a no-argument callback.
 */
package com.nortavia.smartkhata.ui

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DismissSheetAction(private val sheet: BottomSheetDialog) : () -> Unit {
        override fun invoke() {
            sheet.dismiss()
        }
    }
