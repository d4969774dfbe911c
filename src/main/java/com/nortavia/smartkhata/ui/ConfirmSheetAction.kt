/*
 * Confirm action for a sheet that closes the sheet first and then runs the supplied callback.
 */
package com.nortavia.smartkhata.ui

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class ConfirmSheetAction(
    private val sheet: BottomSheetDialog,
    private val onConfirm: () -> Unit
)  : () -> Unit {
        override fun invoke() {
            sheet.dismiss()
            onConfirm()
        }
    }
