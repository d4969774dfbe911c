package com.nortavia.smartkhata

import android.app.Application
import androidx.work.Configuration
import com.nortavia.smartkhata.account.worker.LicenseSyncWorker
import com.nortavia.smartkhata.core.data.BookkeepingRepository
import com.nortavia.smartkhata.core.data.SmartKhataDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application
 * ──────────────────────────────────────────────────────────────────────────────
 * Initialises the central [SmartKhataDatabase] + [BookkeepingRepository] singletons,
 * ensures default categories exist, and schedules the periodic LicenseSyncWorker.
 */
class SmartKhataApp : Application(), Configuration.Provider {

    /** Lets WorkManager initialise on demand from this class, where no startup provider runs. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    // SupervisorJob so one failed child does not cancel siblings
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Lazy, so the database is opened on first use, which is normally the seeding coroutine on the
     * IO dispatcher rather than the main thread.
     */
    val database: SmartKhataDatabase by lazy { SmartKhataDatabase.getInstance(this) }
    val repository: BookkeepingRepository by lazy { BookkeepingRepository(database) }

    override fun onCreate() {
        super.onCreate()
        // Seed default categories off the main thread
        appScope.launch {
            // Catching here keeps a seeding failure from reaching the scope's exception handler
            // and bringing the app down at startup.
            try {
                repository.ensureDefaultCategoriesExist()
            } catch (e: Throwable) {
                // Ignore
            }
        }
        
        // A scheduling failure must not stop the app from starting.
        try {
            LicenseSyncWorker.schedulePeriodicSync(this)
        } catch (e: Throwable) {
            // Ignore
        }
    }
}
