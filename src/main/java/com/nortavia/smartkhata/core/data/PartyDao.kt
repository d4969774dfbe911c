/*
 * Room data access for parties. Reads that need a balance all start from PARTY_WITH_BALANCE, a
 * LEFT JOIN to ledger_entries grouped per party, and their Flows re-emit when either table
 * changes. Archiving flips a flag rather than deleting.
 */
package com.nortavia.smartkhata.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PartyDao {
    @Insert
    suspend fun insertParty(party: PartyEntity): Long

    @Update
    suspend fun updateParty(party: PartyEntity)

    @Query("SELECT * FROM parties WHERE id = :partyId")
    suspend fun getPartyById(partyId: Long): PartyEntity?

    @Query("DELETE FROM parties WHERE id = :partyId")
    suspend fun deletePartyById(partyId: Long)

    /**
     * Only the flag and updatedAt change, so the party's ledger entries stay in place.
     */
    @Query("UPDATE parties SET isArchived = :archived, updatedAt = :now WHERE id = :partyId")
    suspend fun setPartyArchived(partyId: Long, archived: Boolean, now: Long)

    @Query("$PARTY_WITH_BALANCE WHERE p.isArchived = 0 GROUP BY p.id ORDER BY p.updatedAt DESC")
    fun observeActivePartiesWithBalances(): Flow<List<PartyWithBalance>>

    @Query("$PARTY_WITH_BALANCE WHERE p.id = :partyId GROUP BY p.id")
    fun observePartyWithBalance(partyId: Long): Flow<PartyWithBalance?>

    /**
     * Matches name and type exactly and returns just the first hit.
     */
    @Query("SELECT * FROM parties WHERE name = :name AND type = :type LIMIT 1")
    suspend fun findDuplicateParty(name: String, type: String): PartyEntity?

    @Query("SELECT * FROM parties ORDER BY id")
    suspend fun getAllPartiesForBackup(): List<PartyEntity>

    /**
     * Through the CASCADE key on ledger_entries, this also removes every ledger entry.
     */
    @Query("DELETE FROM parties")
    suspend fun deleteAllParties()

    /**
     * Callers must append GROUP BY p.id, or SUM folds all parties into one row. For example, GAVE
     * 500 and GOT 200 give a balance of 300 and an entryCount of 2.
     */
    companion object {
        /** A balance is GAVE minus GOT (BalanceCalculator); parties without entries have 0. */
        const val PARTY_WITH_BALANCE = "SELECT p.*, " +
            "COALESCE(SUM(CASE WHEN l.direction = 'GAVE' THEN l.amountPaisa ELSE -l.amountPaisa END), 0) AS balancePaisa, " +
            "COUNT(l.id) AS entryCount FROM parties p LEFT JOIN ledger_entries l ON l.partyId = p.id"
    }
}
