/*
 * Writes a backup to a user-chosen URI on the IO dispatcher, then reports the byte count or the
 * error in a toast.
 */
package com.nortavia.smartkhata.ui

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportBackupAction(
    private val activity: MainActivity,
    private val uri: Uri
) {

    suspend fun run() {
        val res = withContext(Dispatchers.IO) {
            activity.contentResolver.openOutputStream(uri).use { out ->
                if (out == null) return@withContext Result.failure(IllegalStateException("Could not open output file."))
                activity.backupManager.exportToStream(out)
            }
        }

        res.onSuccess { bytes ->
            Toast.makeText(activity, "Backup exported ($bytes bytes).", Toast.LENGTH_LONG).show()
        }.onFailure {
            Toast.makeText(activity, "Export failed: ${it.message}", Toast.LENGTH_LONG).show()
        }
    }
}
