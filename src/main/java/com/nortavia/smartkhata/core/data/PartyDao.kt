package com.nortavia.smartkhata.core.data

import kotlinx.coroutines.flow.Flow

interface PartyDao {
    suspend fun insertParty(party: PartyEntity): Long

    suspend fun updateParty(party: PartyEntity)

    /**
     * Null means no party has this id.
     */
    suspend fun getPartyById(partyId: Long): PartyEntity?

    suspend fun deletePartyById(partyId: Long)

    /**
     * The caller passes the timestamp as now.
     */
    suspend fun setPartyArchived(partyId: Long, archived: Boolean, now: Long)

    fun observeActivePartiesWithBalances(): Flow<List<PartyWithBalance>>

    /**
     * Emits null while no party has this id.
     */
    fun observePartyWithBalance(partyId: Long): Flow<PartyWithBalance?>

    /**
     * Null means no party matches this name and type.
     */
    suspend fun findDuplicateParty(name: String, type: String): PartyEntity?

    suspend fun getAllPartiesForBackup(): List<PartyEntity>

    suspend fun deleteAllParties()
}
