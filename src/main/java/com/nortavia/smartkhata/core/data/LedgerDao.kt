package com.nortavia.smartkhata.core.data

import kotlinx.coroutines.flow.Flow

interface LedgerDao {
    /**
     * Returns the row id as a Long.
     */
    suspend fun insertEntryIdempotent(entry: LedgerEntryEntity): Long

    suspend fun updateEntry(entry: LedgerEntryEntity)

    /**
     * Null means no entry has this id.
     */
    suspend fun getEntryById(entryId: Long): LedgerEntryEntity?

    suspend fun countEntriesForParty(partyId: Long): Int

    suspend fun deleteEntryById(entryId: Long)

    fun observeEntriesForParty(partyId: Long): Flow<List<LedgerEntryEntity>>

    /**
     * Returns every entry for backup, not just one party's.
     */
    suspend fun getAllLedgerEntriesForBackup(): List<LedgerEntryEntity>

    suspend fun deleteAllLedgerEntries()
}
