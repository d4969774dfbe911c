/*
 * Room data access for ledger_entries, covering single-row insert, update, lookup and delete, a
 * live list for one party, and a whole-table read and wipe for backup.
 */
package com.nortavia.smartkhata.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LedgerDao {
    /**
     * With IGNORE, an insert whose entryUuid already exists is skipped and returns -1, so
     * repeating the same entry never adds a duplicate row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertEntryIdempotent(entry: LedgerEntryEntity): Long

    @Update
    suspend fun updateEntry(entry: LedgerEntryEntity)

    @Query("SELECT * FROM ledger_entries WHERE id = :entryId")
    suspend fun getEntryById(entryId: Long): LedgerEntryEntity?

    @Query("SELECT COUNT(*) FROM ledger_entries WHERE partyId = :partyId")
    suspend fun countEntriesForParty(partyId: Long): Int

    @Query("DELETE FROM ledger_entries WHERE id = :entryId")
    suspend fun deleteEntryById(entryId: Long)

    /**
     * Re-emits whenever the table changes, with the newest localDate first and the higher id first
     * among entries on the same day.
     */
    @Query("SELECT * FROM ledger_entries WHERE partyId = :partyId ORDER BY localDate DESC, id DESC")
    fun observeEntriesForParty(partyId: Long): Flow<List<LedgerEntryEntity>>

    /**
     * Rows are read in ascending id order.
     */
    @Query("SELECT * FROM ledger_entries ORDER BY id")
    suspend fun getAllLedgerEntriesForBackup(): List<LedgerEntryEntity>

    @Query("DELETE FROM ledger_entries")
    suspend fun deleteAllLedgerEntries()
}
