/*
 * Restores a backup from a chosen URI when invoked. The stream is read on the IO dispatcher inside
 * the activity's lifecycle scope, and the outcome is shown in a toast.
 */
package com.nortavia.smartkhata.ui

import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ImportBackupClickHandler(
    private val activity: MainActivity,
    private val uri: Uri
) : () -> Unit {

    override fun invoke() {
        activity.lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                activity.contentResolver.openInputStream(uri).use { input ->
                    if (input == null) return@withContext Result.failure(IllegalStateException("Could not read selected file."))
                    // use closes the stream once the import returns or throws.
                    activity.backupManager.importFromStream(activity, input)
                }
            }

            res.onSuccess { msg ->
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                // Refresh current tab/UI state
                activity.renderActiveTab()
            }.onFailure {
                Toast.makeText(activity, "Restore failed: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
