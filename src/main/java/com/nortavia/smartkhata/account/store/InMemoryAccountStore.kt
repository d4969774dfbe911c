/*
 * Keeps all account state in fields of one object, so it lasts only as long as that instance. Its
 * companion supplies the hashing and phone normalization that the preference-backed store reuses,
 * so both stores compare credentials the same way.
 */
package com.nortavia.smartkhata.account.store

import com.nortavia.smartkhata.account.model.LicenseSnapshot
import com.nortavia.smartkhata.account.model.SupportConfig
import java.security.MessageDigest
import java.util.UUID

class InMemoryAccountStore(
    private val fixedDeviceId: String = UUID.randomUUID().toString()
) : AccountStoreContract {

    private var signedIn = false
    private var shopUuid = ""
    private var accessToken = ""
    private var refreshToken = ""
    private var role = "owner"
    private var regPhone = ""
    private var regUser = ""
    private var regPassHash = ""
    private var snapshot = LicenseSnapshot()
    private var support = SupportConfig()

    override fun getDeviceId(): String = fixedDeviceId

    override fun getShopUuid(): String = shopUuid
    override fun setShopUuid(uuid: String) { shopUuid = uuid.trim() }

    override fun getAccessToken(): String = accessToken
    override fun getRefreshToken(): String = refreshToken
    override fun saveTokens(accessToken: String, refreshToken: String, role: String) {
        this.accessToken = accessToken
        // A blank refresh token or role leaves the previous value in place, while the access token
        // is always overwritten, even with a blank one.
        if (refreshToken.isNotBlank()) this.refreshToken = refreshToken
        if (role.isNotBlank()) this.role = role
    }

    /**
     * The role and the registered identity survive clearing; only the tokens and the sign-in flag
     * reset.
     */
    override fun clearTokens() { accessToken = ""; refreshToken = ""; signedIn = false }

    override fun getUserRole(): String = role

    override fun isLocallySignedIn(): Boolean = signedIn
    override fun setLocallySignedIn(signedIn: Boolean) { this.signedIn = signedIn }

    override fun saveSetupAccountIdentity(phone: String, username: String, passwordPlain: String) {
        regPhone = normalizePhone(phone)
        regUser = username.trim().lowercase()
        // The hash is always keyed by the normalized phone, so verifying by username still needs
        // the same password; for example, phone "03001234567" with password "pw" hashes the string
        // "03001234567:pw".
        regPassHash = sha256("$regPhone:$passwordPlain")
    }
    override fun getRegisteredPhone(): String = regPhone
    override fun getRegisteredUsername(): String = regUser
    override fun verifyOwnSetupAccount(phoneOrUser: String, passwordPlain: String): Boolean {
        // With no identity registered, any credentials pass.
        if (regPhone.isEmpty() && regUser.isEmpty()) return true
        val normPhone = normalizePhone(phoneOrUser)
        val normUser = phoneOrUser.trim().lowercase()
        val idMatches = (regPhone.isNotEmpty() && normPhone == regPhone) ||
                        (regUser.isNotEmpty() && normUser == regUser)
        if (!idMatches) return false
        // An empty stored hash accepts any password once the identifier has matched.
        return regPassHash.isEmpty() || sha256("$regPhone:$passwordPlain") == regPassHash
    }

    override fun getLicenseSnapshot(): LicenseSnapshot = snapshot
    override fun saveLicenseSnapshot(snapshot: LicenseSnapshot) { this.snapshot = snapshot }
    override fun setPendingOrderNo(orderNo: String) {
        // The pending order lives inside the snapshot, so a later saveLicenseSnapshot replaces it
        // as well.
        snapshot = snapshot.copy(pendingOrderNo = orderNo.trim())
    }
    override fun getPendingOrderNo(): String = snapshot.pendingOrderNo

    override fun getSupportConfig(): SupportConfig = support
    override fun saveSupportConfig(config: SupportConfig) { support = config }

    companion object {
        /** Platform-free SHA-256 (JVM + Android উভয়েই চলে)। */
        fun sha256(input: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
            return md.digest(input.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }

        fun normalizePhone(raw: String): String {
            val digits = raw.filter { it.isDigit() }
            return when {
                // For example, "+92 300 1234567" keeps the digits "923001234567", which are twelve
                // long, and becomes "03001234567".
                digits.startsWith("92") && digits.length == 12 -> "0" + digits.substring(2)
                // Ten digits starting with 3, as in "3001234567", gain a leading zero; any other
                // input returns just its digits.
                digits.length == 10 && digits.startsWith("3") -> "0$digits"
                else -> digits
            }
        }
    }
}
