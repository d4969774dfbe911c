/*
 * Room access for cash categories and cash entries. Live Flows feed the UI: the category list,
 * entries joined with category names, daily and monthly totals per kind, per-category summaries,
 * and a combined history that also reads party ledger entries. One-shot lists serve backups.
 * Inserts use IGNORE, so a clashing unique key returns -1 and the existing row stays unchanged.
 */
package com.nortavia.smartkhata.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CashDao {
    /**
     * With kinds INCOME and EXPENSE, descending order puts INCOME before EXPENSE, and names sort
     * within each kind.
     */
    @Query("SELECT * FROM categories ORDER BY kind DESC, name")
    fun observeCategories(): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories ORDER BY id")
    suspend fun getAllCategoriesOnce(): List<CategoryEntity>

    /** -1 when a category of that name already exists. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCategory(category: CategoryEntity): Long

    @Query("SELECT COUNT(*) FROM cash_entries WHERE categoryId = :categoryId")
    suspend fun countEntriesInCategory(categoryId: Long): Int

    @Query("DELETE FROM categories WHERE id = :categoryId")
    suspend fun deleteCategoryById(categoryId: Long)

    @Query("DELETE FROM categories")
    suspend fun deleteAllCategories()

    /**
     * The LEFT JOIN keeps entries whose category row is gone and gives them an empty categoryName.
     */
    @Query(
        "SELECT c.*, COALESCE(cat.name, '') AS categoryName FROM cash_entries c " +
            "LEFT JOIN categories cat ON cat.id = c.categoryId ORDER BY c.localDate DESC, c.id DESC"
    )
    fun observeCashEntries(): Flow<List<CashEntryWithCategory>>

    @Query("SELECT * FROM cash_entries ORDER BY id")
    suspend fun getAllCashEntriesForBackup(): List<CashEntryEntity>

    /**
     * The unique entryUuid index makes a repeated uuid a no-op that returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCashEntryIdempotent(entry: CashEntryEntity): Long

    @Query("DELETE FROM cash_entries WHERE id = :entryId")
    suspend fun deleteCashEntryById(entryId: Long)

    @Query("DELETE FROM cash_entries")
    suspend fun deleteAllCashEntries()

    /**
     * COALESCE turns an empty match into 0 instead of null.
     */
    @Query("SELECT COALESCE(SUM(amountPaisa), 0) FROM cash_entries WHERE kind = :kind AND localDate = :localDate")
    fun observeDailyCashTotal(kind: String, localDate: String): Flow<Long>

    /**
     * A YYYY-MM prefix matches every YYYY-MM-DD localDate in that month.
     */
    @Query("SELECT COALESCE(SUM(amountPaisa), 0) FROM cash_entries WHERE kind = :kind AND localDate LIKE :yearMonthPrefix || '%'")
    fun observeMonthlyCashTotal(kind: String, yearMonthPrefix: String): Flow<Long>

    /**
     * The inner JOIN drops entries with no category, and BETWEEN includes both end dates. String
     * comparison orders YYYY-MM-DD dates correctly.
     */
    @Query(
        "SELECT cat.id AS categoryId, cat.name AS categoryName, cat.kind AS kind, " +
            "SUM(c.amountPaisa) AS totalPaisa, COUNT(c.id) AS entryCount FROM cash_entries c " +
            "JOIN categories cat ON cat.id = c.categoryId WHERE c.localDate BETWEEN :fromDate AND :toDate " +
            "GROUP BY cat.id ORDER BY cat.kind DESC, totalPaisa DESC"
    )
    fun observeCategorySummary(fromDate: String, toDate: String): Flow<List<CategorySummaryRow>>

    /** Party ledger entries and cash entries between two dates, newest first. */
    @Query(
        "SELECT 'LEDGER' AS sourceType, l.id AS recordId, p.name AS title, l.direction AS subType, " +
            "l.amountPaisa AS amountPaisa, l.localDate AS localDate, l.entryDate AS entryDate, l.note AS note " +
            "FROM ledger_entries l JOIN parties p ON p.id = l.partyId WHERE l.localDate BETWEEN :fromDate AND :toDate " +
            "UNION ALL SELECT 'CASH', c.id, COALESCE(cat.name, ''), c.kind, c.amountPaisa, c.localDate, c.entryDate, c.note " +
            "FROM cash_entries c LEFT JOIN categories cat ON cat.id = c.categoryId WHERE c.localDate BETWEEN :fromDate AND :toDate " +
            "ORDER BY localDate DESC, entryDate DESC"
    )
    fun observeUnifiedHistory(fromDate: String, toDate: String): Flow<List<UnifiedHistoryItem>>
}
