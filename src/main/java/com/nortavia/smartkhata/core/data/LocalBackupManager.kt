/*
 * Turns the Room database's business profile, parties, ledger entries, categories, cash entries
 * and app settings into one JSON document stamped with an app identifier and schema version, and
 * restores such a document back into the database. Export reads each DAO once and builds the JSON
 * tree, and the stream methods wrap the string methods, turning any exception into a failed
 * Result. Import first parses and checks the parties, ledger entries, categories and cash entries
 * in memory. If a Context is given it then writes a snapshot of the current data to a file. Only
 * after that does it clear and refill the tables inside one Room transaction.
 */
package com.nortavia.smartkhata.core.data

import android.content.Context
import androidx.room.withTransaction
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state besides the database, so every call reads or writes through the DAOs at that
 * moment.
 */
class LocalBackupManager(private val db: SmartKhataDatabase) {

    companion object {
        /**
         * Written as "app" on export, and import rejects any document whose "app" does not match
         * this exactly.
         */
        const val APP_IDENTIFIER = "com.nortavia.smartkhata"
        /**
         * Import accepts versions from 1 up to this value, so raising it widens the accepted
         * range.
         */
        const val BACKUP_SCHEMA_VERSION = 2
    }

    /**
     * All six sources are read before any JSON is built, and the result is pretty-printed with a
     * two-space indent.
     */
    suspend fun exportToJsonString(): String {
        val profile = db.businessProfileDao().getProfileOnce()
        val parties = db.partyDao().getAllPartiesForBackup()
        val ledgerEntries = db.ledgerDao().getAllLedgerEntriesForBackup()
        val categories = db.cashDao().getAllCategoriesOnce()
        val cashEntries = db.cashDao().getAllCashEntriesForBackup()
        val settings = db.appSettingDao().getAllSettingsForBackup()

        val rootObj = JSONObject()
        rootObj.put("app", APP_IDENTIFIER)
        rootObj.put("schemaVersion", BACKUP_SCHEMA_VERSION)
        // Stored for reference only, since import never reads this field.
        rootObj.put("exportedAt", System.currentTimeMillis())

        // When no profile row exists the "businessProfile" key is left out, and import then skips
        // the profile upsert, leaving the stored profile as it is.
        profile?.let {
            val profileObj = JSONObject()
            profileObj.put("name", it.name)
            profileObj.put("ownerName", it.ownerName)
            profileObj.put("phone", it.phone)
            profileObj.put("city", it.city)
            profileObj.put("email", it.email)
            profileObj.put("currency", it.currency)
            profileObj.put("createdAt", it.createdAt)
            profileObj.put("updatedAt", it.updatedAt)
            rootObj.put("businessProfile", profileObj)
        }

        val partiesArray = JSONArray()
        parties.forEach { party ->
            val obj = JSONObject()
            // Row ids are exported so that each ledger entry's partyId still points at the same
            // party after a restore.
            obj.put("id", party.id)
            obj.put("name", party.name)
            obj.put("phone", party.phone)
            obj.put("type", party.type)
            obj.put("addressNote", party.addressNote)
            obj.put("isArchived", party.isArchived)
            obj.put("createdAt", party.createdAt)
            obj.put("updatedAt", party.updatedAt)
            partiesArray.put(obj)
        }
        rootObj.put("parties", partiesArray)

        val ledgerArray = JSONArray()
        ledgerEntries.forEach { entry ->
            val obj = JSONObject()
            obj.put("id", entry.id)
            obj.put("entryUuid", entry.entryUuid)
            obj.put("partyId", entry.partyId)
            obj.put("direction", entry.direction)
            // Amounts are whole paisa as a Long, and import rejects any value of zero or less.
            obj.put("amountPaisa", entry.amountPaisa)
            obj.put("entryDate", entry.entryDate)
            obj.put("localDate", entry.localDate)
            obj.put("note", entry.note)
            obj.put("createdAt", entry.createdAt)
            obj.put("updatedAt", entry.updatedAt)
            ledgerArray.put(obj)
        }
        rootObj.put("ledgerEntries", ledgerArray)

        // Categories to JSON export
        val categoriesArray = JSONArray()
        categories.forEach { cat ->
            val obj = JSONObject()
            obj.put("id", cat.id)
            obj.put("name", cat.name)
            obj.put("kind", cat.kind)
            obj.put("isDefault", cat.isDefault)
            obj.put("createdAt", cat.createdAt)
            categoriesArray.put(obj)
        }
        rootObj.put("categories", categoriesArray)

        // Cash Entries to JSON export
        val cashArray = JSONArray()
        cashEntries.forEach { cash ->
            val obj = JSONObject()
            obj.put("id", cash.id)
            obj.put("entryUuid", cash.entryUuid)
            obj.put("kind", cash.kind)
            // Refers to a category id that is exported above, so the link survives a restore with
            // the same ids.
            obj.put("categoryId", cash.categoryId)
            obj.put("amountPaisa", cash.amountPaisa)
            obj.put("entryDate", cash.entryDate)
            obj.put("localDate", cash.localDate)
            obj.put("note", cash.note)
            obj.put("createdAt", cash.createdAt)
            obj.put("updatedAt", cash.updatedAt)
            cashArray.put(obj)
        }
        rootObj.put("cashEntries", cashArray)

        val settingsArray = JSONArray()
        settings.forEach { setting ->
            val obj = JSONObject()
            obj.put("key", setting.key)
            obj.put("value", setting.value)
            obj.put("updatedAt", setting.updatedAt)
            settingsArray.put(obj)
        }
        rootObj.put("appSettings", settingsArray)

        return rootObj.toString(2)
    }

    /**
     * The stream is flushed but not closed, so the caller keeps ownership of it; on success the
     * Result carries the number of UTF-8 bytes written.
     */
    suspend fun exportToStream(outputStream: OutputStream): Result<Int> {
        return try {
            val jsonStr = exportToJsonString()
            val bytes = jsonStr.toByteArray(StandardCharsets.UTF_8)
            outputStream.write(bytes)
            outputStream.flush()
            Result.success(bytes.size)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun importFromStream(context: Context?, inputStream: InputStream): Result<String> {
        return try {
            // Reads the whole stream into memory as UTF-8 before parsing, and does not close the
            // stream.
            val reader = BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8))
            val rawText = reader.readText()
            importFromJsonString(context, rawText)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun importFromJsonString(context: Context?, rawJson: String): Result<String> {
        return try {
            // Malformed JSON throws here and ends as a failed Result through the catch below.
            val rootObj = JSONObject(rawJson)
            // A missing "app" falls back to "" and a missing version to 0, and both fail the check
            // below.
            val appName = rootObj.optString("app", "")
            val schemaVersion = rootObj.optInt("schemaVersion", 0)

            // Allow schema version 1 and 2
            if (appName != APP_IDENTIFIER || schemaVersion !in 1..BACKUP_SCHEMA_VERSION) {
                return Result.failure(IllegalArgumentException("Invalid Smart Khata AI backup file or unsupported schema version ($schemaVersion)."))
            }

            // A missing array is treated as empty, so a file without categories or cash entries
            // still imports, but those tables are still cleared in the transaction.
            val partiesArray = rootObj.optJSONArray("parties") ?: JSONArray()
            val ledgerArray = rootObj.optJSONArray("ledgerEntries") ?: JSONArray()
            val categoriesArray = rootObj.optJSONArray("categories") ?: JSONArray()
            val cashEntriesArray = rootObj.optJSONArray("cashEntries") ?: JSONArray()
            val settingsArray = rootObj.optJSONArray("appSettings") ?: JSONArray()

            val parsedParties = mutableListOf<PartyEntity>()
            // No writes happen until every list is parsed, so a bad record here aborts the import
            // with the database unchanged.
            for (i in 0 until partiesArray.length()) {
                val obj = partiesArray.getJSONObject(i)
                // The name is trimmed first, so a name of only spaces counts as empty and is
                // rejected.
                val name = obj.getString("name").trim()
                if (name.isEmpty()) {
                    throw IllegalArgumentException("Backup contains a party with an empty name.")
                }
                parsedParties.add(
                    PartyEntity(
                        id = obj.getLong("id"),
                        name = name,
                        phone = obj.optString("phone", ""),
                        type = obj.optString("type", "CUSTOMER"),
                        addressNote = obj.optString("addressNote", ""),
                        isArchived = obj.optBoolean("isArchived", false),
                        createdAt = obj.getLong("createdAt"),
                        updatedAt = obj.getLong("updatedAt")
                    )
                )
            }

            val parsedLedger = mutableListOf<LedgerEntryEntity>()
            for (i in 0 until ledgerArray.length()) {
                val obj = ledgerArray.getJSONObject(i)
                val amt = obj.getLong("amountPaisa")
                // Zero and negative amounts are rejected. Cash entries below follow the same
                // rule.
                if (amt <= 0) {
                    throw IllegalArgumentException("Backup contains an invalid ledger amount.")
                }
                parsedLedger.add(
                    LedgerEntryEntity(
                        id = obj.getLong("id"),
                        entryUuid = obj.getString("entryUuid"),
                        partyId = obj.getLong("partyId"),
                        direction = obj.getString("direction"),
                        amountPaisa = amt,
                        entryDate = obj.getLong("entryDate"),
                        localDate = obj.getString("localDate"),
                        note = obj.optString("note", ""),
                        createdAt = obj.getLong("createdAt"),
                        updatedAt = obj.getLong("updatedAt")
                    )
                )
            }

            // Parse categories during import
            val parsedCategories = mutableListOf<CategoryEntity>()
            for (i in 0 until categoriesArray.length()) {
                val obj = categoriesArray.getJSONObject(i)
                parsedCategories.add(
                    CategoryEntity(
                        id = obj.getLong("id"),
                        name = obj.getString("name"),
                        kind = obj.getString("kind"),
                        isDefault = obj.optBoolean("isDefault", false),
                        createdAt = obj.getLong("createdAt")
                    )
                )
            }

            // Parse cash entries during import
            val parsedCashEntries = mutableListOf<CashEntryEntity>()
            for (i in 0 until cashEntriesArray.length()) {
                val obj = cashEntriesArray.getJSONObject(i)
                // The same rule as for ledger amounts applies here: for example, an amountPaisa of
                // 0 or -500 rejects the whole backup.
                val amt = obj.getLong("amountPaisa")
                if (amt <= 0) {
                    throw IllegalArgumentException("Backup contains an invalid cash amount.")
                }
                parsedCashEntries.add(
                    CashEntryEntity(
                        id = obj.getLong("id"),
                        entryUuid = obj.getString("entryUuid"),
                        kind = obj.getString("kind"),
                        categoryId = obj.getLong("categoryId"),
                        amountPaisa = amt,
                        entryDate = obj.getLong("entryDate"),
                        localDate = obj.getString("localDate"),
                        note = obj.optString("note", ""),
                        createdAt = obj.getLong("createdAt"),
                        updatedAt = obj.getLong("updatedAt")
                    )
                )
            }

            // Save current state as safety backup
            context?.let {
                // This fixed file name is overwritten on each import. The write happens outside
                // the transaction, so if it throws, the import stops before anything is deleted.
                val safetyFile = File(it.filesDir, "pre_import_safety_backup.json")
                val currentExport = exportToJsonString()
                safetyFile.writeText(currentExport, StandardCharsets.UTF_8)
            }

            // Execute atomic restore
            db.withTransaction {
                // Entries are deleted before the parties and categories they refer to.
                db.ledgerDao().deleteAllLedgerEntries()
                db.cashDao().deleteAllCashEntries()
                db.partyDao().deleteAllParties()
                db.cashDao().deleteAllCategories()

                // The profile is parsed only here, so a missing name, ownerName, phone, city or
                // timestamp throws inside the transaction and rolls back the restore.
                val bpObj = rootObj.optJSONObject("businessProfile")
                if (bpObj != null) {
                    db.businessProfileDao().upsertProfile(
                        BusinessProfileEntity(
                            id = 1,
                            name = bpObj.getString("name"),
                            ownerName = bpObj.getString("ownerName"),
                            phone = bpObj.getString("phone"),
                            city = bpObj.getString("city"),
                            email = bpObj.optString("email", ""),
                            currency = bpObj.optString("currency", "PKR"),
                            createdAt = bpObj.getLong("createdAt"),
                            updatedAt = bpObj.getLong("updatedAt")
                        )
                    )
                }

                // Parties go in before ledger entries and categories before cash entries, so
                // parent rows exist when the rows that refer to them are inserted.
                for (p in parsedParties) {
                    db.partyDao().insertParty(p)
                }

                for (l in parsedLedger) {
                    db.ledgerDao().insertEntryIdempotent(l)
                }

                // Restore categories
                for (cat in parsedCategories) {
                    db.cashDao().insertCategory(cat)
                }

                // Restore cash entries
                for (cash in parsedCashEntries) {
                    db.cashDao().insertCashEntryIdempotent(cash)
                }

                // No settings are deleted before this loop, so keys that are absent from the
                // backup are not removed here; settings are also parsed only inside the
                // transaction.
                for (i in 0 until settingsArray.length()) {
                    val obj = settingsArray.getJSONObject(i)
                    db.appSettingDao().putSetting(
                        AppSettingEntity(
                            key = obj.getString("key"),
                            value = obj.getString("value"),
                            updatedAt = obj.getLong("updatedAt")
                        )
                    )
                }
            }

            // The message counts only parties, ledger entries and cash entries, for example
            // "Restored 3 parties, 10 ledger entries, and 0 cash entries."
            Result.success("Restored ${parsedParties.size} parties, ${parsedLedger.size} ledger entries, and ${parsedCashEntries.size} cash entries.")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
