/*
 * Runs as a WorkManager coroutine worker that refreshes account data in the background. Each run
 * builds its own SecureAccountStore and API client, fetches the app config, and then fetches the
 * licence. The run succeeds only when the licence call returns ApiResult.Success; any other
 * outcome asks WorkManager to retry. The companion enqueues the worker as unique periodic work
 * that needs a connected network, using the interval stored in the support config.
 */
package com.nortavia.smartkhata.account.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.nortavia.smartkhata.account.model.ApiResult
import com.nortavia.smartkhata.account.net.NortaViaApiClient
import com.nortavia.smartkhata.account.store.SecureAccountStore
import com.nortavia.smartkhata.ui.AccountLicenseActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes the stored support config and licence snapshot in the background.
 */
class LicenseSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * withContext(Dispatchers.IO) keeps the store and network calls off the main thread, and the
     * block's last expression becomes the worker Result.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = SecureAccountStore(applicationContext)
        // System.getProperty returns null when the named property is not set.
        val client = NortaViaApiClient(store, System.getProperty(AccountLicenseActivity.API_BASE_URL_PROPERTY))
        // The result of this call is ignored, so only the licence fetch decides between success
        // and retry.
        client.fetchAppConfig()
        // A failed licence check is retried with WorkManager's backoff; the stored snapshot stays.
        if (client.fetchAppLicense(store.getAccessToken().isNotBlank()) is ApiResult.Success) Result.success() else Result.retry()
    }

    companion object {
        /**
         * Every schedule call enqueues under this one name, so at most one periodic request
         * exists.
         */
        const val UNIQUE_NAME = "license_sync"

        /** Unique periodic work at the stored SupportConfig.syncMinutes (WorkManager's floor is 15). */
        fun schedulePeriodicSync(context: Context) {
            // A stored value below the floor is raised to it: 5 becomes 15, while 60 stays 60.
            val minutes = SecureAccountStore(context).getSupportConfig().syncMinutes.coerceAtLeast(15).toLong()
            val request = PeriodicWorkRequestBuilder<LicenseSyncWorker>(minutes, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With UPDATE, a later call changes the existing periodic work in place instead of
            // adding a second request.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
