/*
 * Declares the Room database over six entity tables at schema version 2 and hands out one instance
 * per process. getInstance builds it lazily behind double-checked locking. The build registers the
 * 1→2 migration, which only adds localDate indexes, and seeds default categories when the database
 * file is first created. The abstract DAO accessors are how callers reach the tables.
 */
package com.nortavia.smartkhata.core.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        BusinessProfileEntity::class,
        AppSettingEntity::class,
        PartyEntity::class,
        LedgerEntryEntity::class,
        CategoryEntity::class,
        CashEntryEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class SmartKhataDatabase : RoomDatabase() {
    abstract fun businessProfileDao(): BusinessProfileDao
    abstract fun appSettingDao(): AppSettingDao
    abstract fun partyDao(): PartyDao
    abstract fun ledgerDao(): LedgerDao
    abstract fun cashDao(): CashDao

    companion object {
        const val DB_NAME = "smart_khata_ai.db"

        /**
         * Volatile so that a value written inside the synchronized block is seen by threads that
         * read it on the unlocked fast path.
         */
        @Volatile
        private var INSTANCE: SmartKhataDatabase? = null

        /**
         * Upgrades version 1 files in place without touching table data. IF NOT EXISTS keeps it
         * from failing when an index is already present.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_ledger_entries_localDate` ON `ledger_entries` (`localDate`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_cash_entries_localDate` ON `cash_entries` (`localDate`)")
            }
        }

        /**
         * The first check skips the lock once the database is built. The second check, inside the
         * lock, stops two racing callers from each building one. The application context is kept
         * so the singleton holds no activity.
         */
        fun getInstance(context: Context): SmartKhataDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context.applicationContext).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(appContext: Context): SmartKhataDatabase {
            return Room.databaseBuilder(
                appContext,
                SmartKhataDatabase::class.java,
                DB_NAME
            ).addMigrations(MIGRATION_1_2)
                .addCallback(object : RoomDatabase.Callback() {
                // Runs only when the database file is first created, not on later opens or after a
                // migration, so upgraded installs get no seeding here.
                override fun onCreate(db: SupportSQLiteDatabase) {
                    super.onCreate(db)
                    val now = System.currentTimeMillis()
                    // INSERT OR IGNORE skips any row that would violate a constraint on
                    // categories. All six rows share one createdAt timestamp.
                    listOf(
                        Pair("Sales / Cash In (Default)", "INCOME"),
                        Pair("Commission / Service (Default)", "INCOME"),
                        Pair("Shop Rent (Default)", "EXPENSE"),
                        Pair("Electricity & Bills (Default)", "EXPENSE"),
                        Pair("Staff Wages (Default)", "EXPENSE"),
                        Pair("Transport & Freight (Default)", "EXPENSE")
                    ).forEach { (name, kind) ->
                        db.execSQL(
                            "INSERT OR IGNORE INTO categories (name, kind, isDefault, createdAt) VALUES (?, ?, 1, ?)",
                            arrayOf(name, kind, now)
                        )
                    }
                }
            }).build()
        }
    }
}
