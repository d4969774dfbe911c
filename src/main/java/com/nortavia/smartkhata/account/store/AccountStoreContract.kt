/*
 * Defines the storage surface for device identity, shop id, session tokens, the sign-in flag, the
 * locally set-up account's credentials, license state and support settings, which is implemented
 * here both in memory and over preference files.
 */
package com.nortavia.smartkhata.account.store

import com.nortavia.smartkhata.account.model.LicenseSnapshot
import com.nortavia.smartkhata.account.model.SupportConfig

interface AccountStoreContract {
    fun getDeviceId(): String

    // Owner Account Fields
    fun getShopUuid(): String
    fun setShopUuid(uuid: String)

    // Session Fields
    fun getAccessToken(): String
    fun getRefreshToken(): String
    /**
     * Callers going through this interface get role "owner" when they omit it; both
     * implementations keep the stored refresh token and role when those arguments are blank.
     */
    fun saveTokens(accessToken: String, refreshToken: String, role: String = "owner")
    fun clearTokens()

    fun getUserRole(): String

    fun isLocallySignedIn(): Boolean
    fun setLocallySignedIn(signedIn: Boolean)

    // Account Identity
    fun saveSetupAccountIdentity(phone: String, username: String, passwordPlain: String)
    fun getRegisteredPhone(): String
    fun getRegisteredUsername(): String
    fun verifyOwnSetupAccount(phoneOrUser: String, passwordPlain: String): Boolean

    // License State
    fun getLicenseSnapshot(): LicenseSnapshot
    fun saveLicenseSnapshot(snapshot: LicenseSnapshot)
    fun setPendingOrderNo(orderNo: String)
    fun getPendingOrderNo(): String

    fun getSupportConfig(): SupportConfig
    fun saveSupportConfig(config: SupportConfig)
}
