/*
 * Persists the same account state as the in-memory store in a SharedPreferences file, one key per
 * field. It reuses that store's normalization and hashing, so credentials stored here verify the
 * same way. Every getter reads the file afresh and every setter commits with apply, so disk writes
 * are asynchronous but later reads on the same instance see them. The license snapshot and support
 * config are split across several keys and rebuilt on read, with defaults for anything missing.
 */
package com.nortavia.smartkhata.account.store

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.nortavia.smartkhata.account.model.LicenseSnapshot
import com.nortavia.smartkhata.account.model.ServerLicenseStatus
import com.nortavia.smartkhata.account.model.SupportConfig
import java.util.UUID

/**
 * Account store backed by EncryptedSharedPreferences ("qxl_smartkhata_secure_store"),
 * with plain SharedPreferences as fallback.
 */
class SecureAccountStore(context: Context) : AccountStoreContract {

    /**
     * Built once per instance from the application context, so holding the store does not keep a
     * passed Activity alive.
     */
    private val prefs: SharedPreferences = createEncryptedPrefs(context.applicationContext)

    private fun createEncryptedPrefs(appContext: Context): SharedPreferences {
        // Any exception while building the key or the file switches to a separate plain file, so
        // data saved in one file is not visible when the other is opened.
        return try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                "qxl_smartkhata_secure_store",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Fallback: plain prefs when encrypted prefs can't be created
            appContext.getSharedPreferences("qxl_smartkhata_fallback_store", Context.MODE_PRIVATE)
        }
    }

    override fun getDeviceId(): String {
        val existing = prefs.getString("device_id", null)
        // A blank stored id counts as missing; the generated id is saved, so later calls return
        // the same value until the file is cleared.
        if (!existing.isNullOrBlank()) return existing
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", generated).apply()
        return generated
    }

    override fun getShopUuid(): String = prefs.getString("shop_uuid", "") ?: ""
    override fun setShopUuid(uuid: String) { prefs.edit().putString("shop_uuid", uuid.trim()).apply() }

    override fun getAccessToken(): String = prefs.getString("access_token", "") ?: ""
    override fun getRefreshToken(): String = prefs.getString("refresh_token", "") ?: ""
    /**
     * The role and refresh token are written only when non-blank, matching the in-memory store.
     */
    override fun saveTokens(accessToken: String, refreshToken: String, role: String) {
        val ed = prefs.edit().putString("access_token", accessToken)
        if (refreshToken.isNotBlank()) ed.putString("refresh_token", refreshToken)
        if (role.isNotBlank()) ed.putString("user_role", role)
        ed.apply()
    }
    /**
     * Removing the token keys makes their getters return empty strings; the user_role key is kept.
     */
    override fun clearTokens() {
        prefs.edit()
            .remove("access_token")
            .remove("refresh_token")
            .putBoolean("locally_signed_in", false)
            .apply()
    }

    /**
     * Defaults to "owner" when no role was ever saved.
     */
    override fun getUserRole(): String = prefs.getString("user_role", "owner") ?: "owner"

    override fun isLocallySignedIn(): Boolean = prefs.getBoolean("locally_signed_in", false)
    override fun setLocallySignedIn(signedIn: Boolean) {
        prefs.edit().putBoolean("locally_signed_in", signedIn).apply()
    }

    override fun saveSetupAccountIdentity(phone: String, username: String, passwordPlain: String) {
        val normPhone = InMemoryAccountStore.normalizePhone(phone)
        val normUser = username.trim().lowercase()
        // The hash input is the normalized phone, a colon and the raw password, as in the
        // in-memory store.
        val passHash = InMemoryAccountStore.sha256("$normPhone:$passwordPlain")
        prefs.edit()
            .putString("reg_phone", normPhone)
            .putString("reg_username", normUser)
            .putString("reg_pass_hash", passHash)
            .apply()
    }
    override fun getRegisteredPhone(): String = prefs.getString("reg_phone", "") ?: ""
    override fun getRegisteredUsername(): String = prefs.getString("reg_username", "") ?: ""
    override fun verifyOwnSetupAccount(phoneOrUser: String, passwordPlain: String): Boolean {
        val regPhone = getRegisteredPhone()
        val regUser = getRegisteredUsername()
        // When nothing is registered, any credentials are accepted.
        if (regPhone.isEmpty() && regUser.isEmpty()) return true
        val normPhone = InMemoryAccountStore.normalizePhone(phoneOrUser)
        val normUser = phoneOrUser.trim().lowercase()
        val idMatches = (regPhone.isNotEmpty() && normPhone == regPhone) ||
                        (regUser.isNotEmpty() && normUser == regUser)
        if (!idMatches) return false
        val savedHash = prefs.getString("reg_pass_hash", "") ?: ""
        // The password check always hashes with the registered phone, even when the identifier
        // matched the username.
        return savedHash.isEmpty() ||
            InMemoryAccountStore.sha256("$regPhone:$passwordPlain") == savedHash
    }

    override fun getLicenseSnapshot(): LicenseSnapshot {
        // A missing or unrecognized status name maps to NONE instead of throwing.
        val statusStr = prefs.getString("lic_status", "NONE")
        val status = try {
            ServerLicenseStatus.valueOf(statusStr ?: "NONE")
        } catch (e: Throwable) { ServerLicenseStatus.NONE }

        // Numeric fields default to 0 and text fields to empty when their keys are absent.
        return LicenseSnapshot(
            status = status,
            expiresAtMs = prefs.getLong("lic_expires_at_ms", 0L),
            daysLeft = prefs.getInt("lic_days_left", 0),
            planName = prefs.getString("lic_plan_name", "") ?: "",
            bannedReason = prefs.getString("lic_banned_reason", "") ?: "",
            lastCheckWallMs = prefs.getLong("lic_last_check_ms", 0L),
            lastServerTimeMs = prefs.getLong("lic_last_server_ms", 0L),
            pendingOrderNo = prefs.getString("lic_pending_order_no", "") ?: ""
        )
    }
    /**
     * All fields go through one editor, so they are applied together.
     */
    override fun saveLicenseSnapshot(snapshot: LicenseSnapshot) {
        prefs.edit()
            .putString("lic_status", snapshot.status.name)
            .putLong("lic_expires_at_ms", snapshot.expiresAtMs)
            .putInt("lic_days_left", snapshot.daysLeft)
            .putString("lic_plan_name", snapshot.planName)
            .putString("lic_banned_reason", snapshot.bannedReason)
            .putLong("lic_last_check_ms", snapshot.lastCheckWallMs)
            .putLong("lic_last_server_ms", snapshot.lastServerTimeMs)
            .putString("lic_pending_order_no", snapshot.pendingOrderNo)
            .apply()
    }
    /**
     * Writes the same key the snapshot uses, so it changes what getLicenseSnapshot returns.
     */
    override fun setPendingOrderNo(orderNo: String) {
        prefs.edit().putString("lic_pending_order_no", orderNo.trim()).apply()
    }
    override fun getPendingOrderNo(): String = prefs.getString("lic_pending_order_no", "") ?: ""

    /**
     * These defaults apply to each field separately until saveSupportConfig stores them; a sync
     * value of 360 is returned when none was saved.
     */
    override fun getSupportConfig(): SupportConfig = SupportConfig(
        whatsapp = prefs.getString("sup_whatsapp", "920000000000") ?: "920000000000",
        hours = prefs.getString("sup_hours", "10:00 AM \u2013 10:00 PM PKT") ?: "10:00 AM \u2013 10:00 PM PKT",
        syncMinutes = prefs.getInt("sup_sync_mins", 360)
    )
    override fun saveSupportConfig(config: SupportConfig) {
        prefs.edit()
            .putString("sup_whatsapp", config.whatsapp)
            .putString("sup_hours", config.hours)
            .putInt("sup_sync_mins", config.syncMinutes)
            .apply()
    }
}
