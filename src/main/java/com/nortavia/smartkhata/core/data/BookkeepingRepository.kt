/*
 * Mediates between callers and the Room DAOs for a single business profile, parties with their
 * ledger entries, cash categories and entries, and app settings. Write methods take raw user text,
 * check it with Validators, turn rupee text into paisa with MoneyPaisa, trim fields, fold
 * free-form type strings into fixed values, and report bad input as Result.failure instead of
 * throwing. Ledger writes run inside db.withTransaction, so the entry change and the owning
 * party's updatedAt touch commit or roll back together. Observe methods hand back the DAO Flows
 * unchanged. The class keeps no state of its own beyond the DAO handles.
 */
package com.nortavia.smartkhata.core.data

import androidx.room.withTransaction
import com.nortavia.smartkhata.core.domain.DateUtils
import com.nortavia.smartkhata.core.domain.MoneyPaisa
import com.nortavia.smartkhata.core.domain.Validators
import kotlinx.coroutines.flow.Flow

class BookkeepingRepository(
    private val db: SmartKhataDatabase
) {

    /**
     * The DAO handles are taken once from the same database, so calls on them inside
     * db.withTransaction share that database's transaction.
     */
    private val profileDao = db.businessProfileDao()
    private val partyDao = db.partyDao()
    private val ledgerDao = db.ledgerDao()
    private val cashDao = db.cashDao()
    private val settingDao = db.appSettingDao()

    // ----- Business profile -----

    fun observeBusinessProfile(): Flow<BusinessProfileEntity?> = profileDao.observeProfile()

    suspend fun getBusinessProfileOnce(): BusinessProfileEntity? = profileDao.getProfileOnce()

    /**
     * Only name, ownerName, phone and city go to validation; email is trimmed and saved without
     * being checked here.
     */
    suspend fun saveBusinessProfile(
        name: String,
        ownerName: String,
        phone: String,
        city: String,
        email: String
    ): Result<BusinessProfileEntity> {
        val validation = Validators.validateBusinessProfile(
            name, ownerName, phone, city
        )
        if (validation is Validators.ValidationResult.Invalid) {
            return Result.failure(IllegalArgumentException(validation.message))
        }

        // The existing row is read so that createdAt survives re-saves. The first save sets
        // createdAt and updatedAt to the same now; later saves keep the first createdAt and move
        // only updatedAt.
        val now = System.currentTimeMillis()
        val existing = profileDao.getProfileOnce()

        // The id is fixed at 1, so every save writes the same single profile row, and currency is
        // always set to PKR regardless of input.
        val entity = BusinessProfileEntity(
            id = 1,
            name = name.trim(),
            ownerName = ownerName.trim(),
            phone = phone.trim(),
            city = city.trim(),
            email = email.trim(),
            currency = "PKR",
            createdAt = existing?.createdAt ?: now,
            updatedAt = now
        )

        profileDao.upsertProfile(entity)
        return Result.success(entity)
    }

    // ----- Parties + Ledger -----

    fun observeActiveParties(): Flow<List<PartyWithBalance>> = partyDao.observeActivePartiesWithBalances()

    fun observePartyWithBalance(partyId: Long): Flow<PartyWithBalance?> =
        partyDao.observePartyWithBalance(partyId)

    suspend fun createParty(
        name: String,
        phone: String,
        type: String,
        addressNote: String
    ): Result<Long> {
        val validation = Validators.validatePartyInput(name, phone)
        if (validation is Validators.ValidationResult.Invalid) {
            return Result.failure(IllegalArgumentException(validation.message))
        }

        // Only a case-insensitive SUPPLIER gives SUPPLIER; "supplier" maps to SUPPLIER, while
        // "vendor" or an empty string maps to CUSTOMER.
        val normalizedType = if (type.equals("SUPPLIER", ignoreCase = true)) {
            "SUPPLIER"
        } else {
            "CUSTOMER"
        }

        val cleanName = name.trim()
        // The duplicate check uses the trimmed name and the normalized type, so the same name may
        // exist once as a customer and once as a supplier.
        val duplicate = partyDao.findDuplicateParty(cleanName, normalizedType)
        if (duplicate != null) {
            // The label is the lowercased type, giving messages such as: A supplier named "X"
            // already exists.
            val kindLabel = normalizedType.lowercase()
            return Result.failure(
                IllegalArgumentException(
                    "A $kindLabel named \"$cleanName\" already exists."
                )
            )
        }

        val now = System.currentTimeMillis()
        // New parties always start unarchived, with createdAt equal to updatedAt, and the method
        // returns the id that the DAO gives back.
        val id = partyDao.insertParty(
            PartyEntity(
                name = cleanName,
                phone = phone.trim(),
                type = normalizedType,
                addressNote = addressNote.trim(),
                isArchived = false,
                createdAt = now,
                updatedAt = now
            )
        )
        return Result.success(id)
    }

    suspend fun updateParty(
        partyId: Long,
        name: String,
        phone: String,
        type: String,
        addressNote: String
    ): Result<Unit> {
        val validation = Validators.validatePartyInput(name, phone)
        if (validation is Validators.ValidationResult.Invalid) {
            return Result.failure(IllegalArgumentException(validation.message))
        }

        // The current row is loaded first because copy below keeps its id, archive flag and
        // createdAt. An unknown id fails before the duplicate check runs.
        val current = partyDao.getPartyById(partyId)
            ?: return Result.failure(IllegalArgumentException("Party not found."))

        val normalizedType = if (type.equals("SUPPLIER", ignoreCase = true)) {
            "SUPPLIER"
        } else {
            "CUSTOMER"
        }

        val cleanName = name.trim()
        val duplicate = partyDao.findDuplicateParty(cleanName, normalizedType)
        // A match on the party's own id is allowed, so saving a party with its name unchanged does
        // not report itself as a duplicate.
        if (duplicate != null && duplicate.id != partyId) {
            val kindLabel = normalizedType.lowercase()
            return Result.failure(
                IllegalArgumentException(
                    "Another $kindLabel named \"$cleanName\" already exists."
                )
            )
        }

        val updated = current.copy(
            name = cleanName,
            phone = phone.trim(),
            type = normalizedType,
            addressNote = addressNote.trim(),
            updatedAt = System.currentTimeMillis()
        )
        partyDao.updateParty(updated)
        return Result.success(Unit)
    }

    suspend fun countEntriesForParty(partyId: Long): Int =
        ledgerDao.countEntriesForParty(partyId)

    /**
     * Archiving sets a flag and stamps the time; the row and its entries stay in place.
     */
    suspend fun archiveParty(partyId: Long) {
        partyDao.setPartyArchived(partyId, true, System.currentTimeMillis())
    }

    /**
     * This method issues only the party delete; nothing here touches ledger rows directly.
     */
    suspend fun deletePartyAndEntriesCascade(partyId: Long) {
        db.withTransaction {
            partyDao.deletePartyById(partyId)
        }
    }

    fun observePartyEntries(partyId: Long): Flow<List<LedgerEntryEntity>> =
        ledgerDao.observeEntriesForParty(partyId)

    /**
     * Repeat detection is left to insertEntryIdempotent, which receives the caller's entryUuid;
     * this method adds no uuid check of its own.
     */
    suspend fun addLedgerEntryIdempotent(
        entryUuid: String,
        partyId: Long,
        direction: String,
        amountRaw: String,
        localDate: String,
        note: String
    ): Result<Long> {
        // Validation runs before parsing. A null parse result still becomes a Result.failure with
        // "Invalid amount." rather than an exception.
        val validation = Validators.validateLedgerOrCashEntry(amountRaw, localDate)
        if (validation is Validators.ValidationResult.Invalid) {
            return Result.failure(IllegalArgumentException(validation.message))
        }

        val amountPaisa = MoneyPaisa.parseRupeesToPaisa(amountRaw)
            ?: return Result.failure(IllegalArgumentException("Invalid amount."))

        // Normalize direction to "GOT" or "GAVE"
        val normalizedDirection = if (direction.equals("GOT", ignoreCase = true)) {
            "GOT"
        } else {
            "GAVE"
        }

        // The one trimmed string feeds both the stored localDate text and the epoch conversion, so
        // the two date columns agree.
        val trimmedDate = localDate.trim()
        val now = System.currentTimeMillis()

        // The existence check, the insert and the party touch run in one transaction, so a missing
        // party leaves nothing written.
        val insertedId = db.withTransaction {
            // Make sure the party exists before inserting the entry
            val party = partyDao.getPartyById(partyId)
            if (party == null) {
                // This throw is not caught. Room rolls back, and the exception leaves this suspend
                // function instead of coming back as a Result.failure.
                throw IllegalArgumentException("Selected party does not exist.")
            }

            val id = ledgerDao.insertEntryIdempotent(
                LedgerEntryEntity(
                    entryUuid = entryUuid,
                    partyId = partyId,
                    direction = normalizedDirection,
                    amountPaisa = amountPaisa,
                    entryDate = DateUtils.localDateToEpochMs(trimmedDate),
                    localDate = trimmedDate,
                    note = note.trim(),
                    createdAt = now,
                    updatedAt = now
                )
            )

            // Touch party updatedAt
            partyDao.updateParty(party.copy(updatedAt = now))
            // The block's last value is the DAO's insert result, which becomes the success value.
            id
        }
        return Result.success(insertedId)
    }

    /**
     * Only direction, amount, date and note can change. copy keeps the entry's partyId, entryUuid
     * and createdAt.
     */
    suspend fun updateLedgerEntry(
        entryId: Long,
        direction: String,
        amountRaw: String,
        localDate: String,
        note: String
    ): Result<Unit> {
        val validation = Validators.validateLedgerOrCashEntry(amountRaw, localDate)
        if (validation is Validators.ValidationResult.Invalid) {
            return Result.failure(IllegalArgumentException(validation.message))
        }

        val amountPaisa = MoneyPaisa.parseRupeesToPaisa(amountRaw)
            ?: return Result.failure(IllegalArgumentException("Invalid amount."))

        // Normalize direction to "GOT" or "GAVE"
        val normalizedDirection = if (direction.equals("GOT", ignoreCase = true)) {
            "GOT"
        } else {
            "GAVE"
        }

        val trimmedDate = localDate.trim()
        val now = System.currentTimeMillis()

        db.withTransaction {
            val current = ledgerDao.getEntryById(entryId)
                ?: throw IllegalArgumentException("Entry not found.")
            val updated = current.copy(
                direction = normalizedDirection,
                amountPaisa = amountPaisa,
                entryDate = DateUtils.localDateToEpochMs(trimmedDate),
                localDate = trimmedDate,
                note = note.trim(),
                updatedAt = now
            )
            ledgerDao.updateEntry(updated)

            // A missing party is skipped quietly here, unlike the add path, which rejects it.
            val party = partyDao.getPartyById(current.partyId)
            if (party != null) {
                partyDao.updateParty(party.copy(updatedAt = now))
            }
        }
        return Result.success(Unit)
    }

    suspend fun deleteLedgerEntry(entryId: Long) {
        db.withTransaction {
            // The entry is read before deletion because its partyId is needed afterwards. If no
            // such entry exists, the delete still runs and no party is touched.
            val current = ledgerDao.getEntryById(entryId)
            ledgerDao.deleteEntryById(entryId)
            if (current != null) {
                val party = partyDao.getPartyById(current.partyId)
                if (party != null) {
                    partyDao.updateParty(
                        party.copy(updatedAt = System.currentTimeMillis())
                    )
                }
            }
        }
    }

    // ----- Cash In/Out -----

    fun observeCategories(): Flow<List<CategoryEntity>> = cashDao.observeCategories()

    fun observeCashEntries(): Flow<List<CashEntryWithCategory>> = cashDao.observeCashEntries()

    /**
     * Defaults are seeded only when the category table is empty, so if every category is later
     * deleted, the next call seeds them again.
     */
    suspend fun ensureDefaultCategoriesExist() {
        val existing = cashDao.getAllCategoriesOnce()
        if (existing.isNotEmpty()) return

        val now = System.currentTimeMillis()
        val defaults = listOf(
            "Sales / Cash In (Default)" to "INCOME",
            "Commission / Service (Default)" to "INCOME",
            "Shop Rent (Default)" to "EXPENSE",
            "Electricity & Bills (Default)" to "EXPENSE",
            "Staff Wages (Default)" to "EXPENSE",
            "Transport & Freight (Default)" to "EXPENSE"
        )
        // The six inserts are separate DAO calls and are not wrapped in a transaction.
        for ((name, kind) in defaults) {
            cashDao.insertCategory(
                CategoryEntity(
                    name = name,
                    kind = kind,
                    isDefault = true,
                    createdAt = now
                )
            )
        }
    }

    suspend fun addCategory(name: String, kind: String): Result<Long> {
        val clean = name.trim()
        // The length limit applies after trimming, so "  Rent  " counts as four characters and a
        // name of only spaces is rejected.
        if (clean.isEmpty() || clean.length > 60) {
            return Result.failure(
                IllegalArgumentException("Category name must be 1–60 characters.")
            )
        }
        val categoryKind = if (kind.equals("INCOME", ignoreCase = true)) "INCOME" else "EXPENSE"
        val now = System.currentTimeMillis()
        val id = cashDao.insertCategory(
            CategoryEntity(
                name = clean,
                kind = categoryKind,
                isDefault = false,
                createdAt = now
            )
        )
        // An id of -1 is treated as a rejected duplicate name; any other id is returned as the new
        // category's id.
        return if (id == -1L) {
            Result.failure(IllegalArgumentException("Category \"$clean\" already exists."))
        } else {
            Result.success(id)
        }
    }

    suspend fun deleteCategorySafe(categoryId: Long): Result<Unit> {
        // The usage count is checked before deleting. For example, three entries give the message
        // "Cannot delete category because 3 cash entries use it." The check and the delete are
        // separate calls.
        val used = cashDao.countEntriesInCategory(categoryId)
        if (used > 0) {
            return Result.failure(
                IllegalStateException(
                    "Cannot delete category because $used cash entries use it."
                )
            )
        }
        cashDao.deleteCategoryById(categoryId)
        return Result.success(Unit)
    }

    /**
     * Unlike the ledger path, this method does not check that categoryId exists, has no
     * transaction, and does not compare kind with the category's own kind.
     */
    suspend fun addCashEntryIdempotent(
        entryUuid: String,
        kind: String,
        categoryId: Long,
        amountRaw: String,
        localDate: String,
        note: String
    ): Result<Long> {
        val validation = Validators.validateLedgerOrCashEntry(amountRaw, localDate)
        if (validation is Validators.ValidationResult.Invalid) {
            return Result.failure(IllegalArgumentException(validation.message))
        }

        val amountPaisa = MoneyPaisa.parseRupeesToPaisa(amountRaw)
            ?: return Result.failure(IllegalArgumentException("Invalid amount."))

        // Normalize kind to "INCOME" or "EXPENSE"
        val normalizedKind = if (kind.equals("INCOME", ignoreCase = true)) {
            "INCOME"
        } else {
            "EXPENSE"
        }

        val trimmedDate = localDate.trim()
        val epochMs = DateUtils.localDateToEpochMs(trimmedDate)
        val now = System.currentTimeMillis()

        val id = cashDao.insertCashEntryIdempotent(
            CashEntryEntity(
                entryUuid = entryUuid,
                kind = normalizedKind,
                categoryId = categoryId,
                amountPaisa = amountPaisa,
                entryDate = epochMs,
                localDate = trimmedDate,
                note = note.trim(),
                createdAt = now,
                updatedAt = now
            )
        )
        return Result.success(id)
    }

    suspend fun deleteCashEntry(entryId: Long) {
        cashDao.deleteCashEntryById(entryId)
    }

    /**
     * kind and localDate pass to the DAO unchanged, without the normalization that the write
     * methods apply.
     */
    fun observeDailyCashTotal(kind: String, localDate: String): Flow<Long> =
        cashDao.observeDailyCashTotal(kind, localDate)

    fun observeMonthlyCashTotal(kind: String, yearMonthPrefix: String): Flow<Long> =
        cashDao.observeMonthlyCashTotal(kind, yearMonthPrefix)

    fun observeCategorySummary(fromDate: String, toDate: String): Flow<List<CategorySummaryRow>> =
        cashDao.observeCategorySummary(fromDate, toDate)

    fun observeUnifiedHistory(fromDate: String, toDate: String): Flow<List<UnifiedHistoryItem>> =
        cashDao.observeUnifiedHistory(fromDate, toDate)

    fun observeSettings(): Flow<List<AppSettingEntity>> = settingDao.observeAllSettings()

    /**
     * Each call builds a fresh setting row stamped with the current time; what happens to an
     * existing key is decided by putSetting in the DAO.
     */
    suspend fun putSetting(key: String, value: String) {
        settingDao.putSetting(
            AppSettingEntity(
                key = key,
                value = value,
                updatedAt = System.currentTimeMillis()
            )
        )
    }
}
