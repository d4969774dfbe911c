/*
 * Wraps the backend's JSON HTTP API for account setup, sign-in, plans, payment gateways, payment
 * orders and license status, and writes what each reply yields into the AccountStoreContract
 * store. Every public method builds a relative path and an optional JSON body and hands them to
 * execute. execute attaches identity headers from the store and any signer headers, sends the
 * request, and unwraps the response envelope into ApiResult.Success holding the data object, or
 * ApiResult.Failure holding a mapped ApiErrorCode and a user message. The public methods then
 * parse that data with lenient fallbacks and persist tokens, the shop uuid, the pending order
 * number, the support config or the license snapshot. Calls block the calling thread for up to the
 * configured connect and read timeouts.
 */
package com.nortavia.smartkhata.account.net

import com.nortavia.smartkhata.account.domain.LicenseStateMachine
import com.nortavia.smartkhata.account.model.ApiErrorCode
import com.nortavia.smartkhata.account.model.ApiResult
import com.nortavia.smartkhata.account.model.LicenseSnapshot
import com.nortavia.smartkhata.account.model.PayOrderStartResult
import com.nortavia.smartkhata.account.model.PayOrderStatusResult
import com.nortavia.smartkhata.account.model.PaymentGatewayItem
import com.nortavia.smartkhata.account.model.PlanItem
import com.nortavia.smartkhata.account.model.ServerLicenseStatus
import com.nortavia.smartkhata.account.model.SupportConfig
import com.nortavia.smartkhata.account.store.AccountStoreContract
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each override replaces a built-in default when non-null; the timeouts are in milliseconds and go
 * straight onto every HttpURLConnection.
 */
class NortaViaApiClient(
    private val store: AccountStoreContract,
    private val baseUrlOverride: String? = null,
    private val appIdOverride: String? = null,
    private val apiKeyOverride: String? = null,
    private val requestSigner: RequestSigner? = null,
    private val connectTimeoutMs: Int = 8000,
    private val readTimeoutMs: Int = 15000,
) {
    /**
     * Forces a trailing slash so plain concatenation with a relative path works; without it
     * "…/api/v1" plus "app/config" would become "…/api/v1app/config".
     */
    private fun baseUrl(): String {
        val raw = (baseUrlOverride ?: "https://api.backend.example/api/v1/").trim()
        return if (raw.endsWith("/")) raw else "$raw/"
    }

    /**
     * The id and key are trimmed so stray whitespace never reaches the X-App-Id or X-Api-Key
     * headers or the signer.
     */
    private fun appId(): String =
        (appIdOverride ?: "YOUR_APP_ID").trim()

    private fun apiKey(): String =
        (apiKeyOverride ?: "YOUR_API_KEY").trim()

    fun fetchAppConfig(): ApiResult<SupportConfig> {
        val res = execute("GET", "app/config")
        if (res is ApiResult.Success) {
            val d = res.data
            val sup = d.optJSONObject("support")
            // Missing or blank support fields fall back to the built-in defaults. sync_minutes is
            // clamped to at least 15, so a server value of 5 becomes 15, and an absent value gives
            // 360.
            val cfg = SupportConfig(
                whatsapp = sup?.optString("whatsapp", "920000000000")?.ifBlank { "920000000000" }
                    ?: "920000000000",
                hours = sup?.optString("hours", "10:00 AM \u2013 10:00 PM PKT")?.ifBlank { "10:00 AM \u2013 10:00 PM PKT" }
                    ?: "10:00 AM \u2013 10:00 PM PKT",
                syncMinutes = d.optInt("sync_minutes", 360).coerceAtLeast(15),
            )
            // The config is persisted only on success, so a failed fetch leaves the previously
            // saved config in place.
            store.saveSupportConfig(cfg)
            return ApiResult.Success(cfg, res.message, res.serverTimeMs)
        }
        // A Success was already returned above, so only the Failure is passed on unchanged.
        return when (res) {
            is ApiResult.Failure -> res
            else -> error("unreachable")
        }
    }

    fun registerStoreSetup(
        shopName: String,
        ownerName: String,
        phone: String,
        city: String,
        email: String,
        loginPasswordPlain: String,
        businessType: String = "retail",
    ): ApiResult<String> {
        val body = JSONObject().apply {
            put("shop_name", shopName.trim())
            put("owner_name", ownerName.trim())
            put("phone", phone.trim())
            put("city", city.trim())
            // Email is added only when non-blank, so the field is absent rather than empty.
            if (email.isNotBlank()) put("email", email.trim())
            put("business_type", businessType.trim().ifBlank { "retail" })
            // The password is sent untrimmed, unlike the other fields, so leading or trailing
            // spaces are part of it.
            put("login_password", loginPasswordPlain)
            put("device_id", store.getDeviceId())
        }
        val res = execute("POST", "app/setup", body)
        return when (res) {
            is ApiResult.Success -> {
                val d = res.data
                val shopUuid = d.optString("shop_uuid", "").trim()
                // The uuid is stored only when non-empty, which keeps any earlier uuid, but it is
                // still returned to the caller even when empty.
                if (shopUuid.isNotEmpty()) store.setShopUuid(shopUuid)
                // The username falls back to the trimmed phone. The identity is saved with the raw
                // phone and plain password, and authLogin later checks it through
                // verifyOwnSetupAccount.
                val username = d.optString("username", phone.trim())
                store.saveSetupAccountIdentity(phone, username, loginPasswordPlain)
                ApiResult.Success(shopUuid, res.message, res.serverTimeMs)
            }
            is ApiResult.Failure -> res
        }
    }

    /**
     * Same flow as registerStoreSetup against auth/register, but it sends no email or business
     * type and saves the phone as both the phone and the username.
     */
    fun authRegister(
        name: String,
        phone: String,
        passwordPlain: String,
        shopName: String,
        city: String,
    ): ApiResult<String> {
        val body = JSONObject().apply {
            put("name", name.trim())
            put("phone", phone.trim())
            put("password", passwordPlain)
            put("shop_name", shopName.trim())
            put("city", city.trim())
            put("device_id", store.getDeviceId())
        }
        val res = execute("POST", "auth/register", body)
        return when (res) {
            is ApiResult.Success -> {
                val shopUuid = res.data.optString("shop_uuid", "").trim()
                if (shopUuid.isNotEmpty()) store.setShopUuid(shopUuid)
                store.saveSetupAccountIdentity(phone, phone, passwordPlain)
                ApiResult.Success(shopUuid, res.message, res.serverTimeMs)
            }
            is ApiResult.Failure -> res
        }
    }

    fun authLogin(usernameOrPhone: String, passwordPlain: String): ApiResult<String> {
        // This local gate runs before any network call. Credentials that the store does not
        // recognise as this device's own setup account get DEVICE_MISMATCH with status 403.
        if (!store.verifyOwnSetupAccount(usernameOrPhone, passwordPlain)) {
            return ApiResult.Failure(
                ApiErrorCode.DEVICE_MISMATCH,
                "Please use your own Account",
                403,
            )
        }
        // The same value is sent as both username and phone, so the server can match either one.
        val body = JSONObject().apply {
            put("username", usernameOrPhone.trim())
            put("phone", usernameOrPhone.trim())
            put("password", passwordPlain)
            put("device_id", store.getDeviceId())
            if (store.getShopUuid().isNotBlank()) {
                put("shop_uuid", store.getShopUuid())
            }
        }
        val res = execute("POST", "auth/login", body)
        return when (res) {
            is ApiResult.Success -> {
                val d = res.data
                // The access token comes from access_token, then token, then an empty string. The
                // refresh token is empty when absent.
                val access = d.optString("access_token", d.optString("token", ""))
                val refresh = d.optString("refresh_token", "")
                // The role is read from the nested user object first, then from the top-level
                // role, and defaults to "owner".
                val role = d.optJSONObject("user")?.optString("role", "owner")
                    ?: d.optString("role", "owner")
                val shopUuid = d.optString("shop_uuid", "")
                if (shopUuid.isNotBlank()) store.setShopUuid(shopUuid)
                // Tokens are saved before the signed-in flag is set, and the role is what the
                // caller gets back.
                store.saveTokens(access, refresh, role)
                store.setLocallySignedIn(true)
                ApiResult.Success(role, res.message, res.serverTimeMs)
            }
            is ApiResult.Failure -> res
        }
    }

    /** Refresh access token; returns true when tokens updated. */
    fun authRefreshBlocking(): Boolean {
        val rt = store.getRefreshToken()
        // Without a stored refresh token there is nothing to exchange, so no request is made.
        if (rt.isBlank()) return false
        val body = JSONObject().apply {
            put("refresh_token", rt)
            put("device_id", store.getDeviceId())
        }
        // With authed=false no bearer header is sent. With allowRefreshRetry=false a failure here
        // cannot lead execute into another refresh, which would recurse.
        val res = execute("POST", "auth/refresh", body, authed = false, allowRefreshRetry = false)
        return when (res) {
            is ApiResult.Success -> {
                val newAccess = res.data.optString("access_token", res.data.optString("token", ""))
                // The old refresh token is kept when the server does not rotate it.
                val newRefresh = res.data.optString("refresh_token", rt)
                // Only a non-blank new access token counts as success. The stored role is reused
                // because the refresh reply is not read for one.
                if (newAccess.isNotBlank()) {
                    store.saveTokens(newAccess, newRefresh, store.getUserRole())
                    true
                } else {
                    false
                }
            }
            is ApiResult.Failure -> false
        }
    }

    /**
     * Returns the raw data object without storing anything. Being authed, a 401 for an expired or
     * missing token gets one refresh and retry inside execute.
     */
    fun fetchAuthMe(): ApiResult<JSONObject> =
        execute("GET", "auth/me", authed = true)

    fun authLogout(): ApiResult<Unit> {
        // The refresh retry is disabled so an expired token does not cause a refresh just to log
        // out.
        val res = execute("POST", "auth/logout", JSONObject(), authed = true, allowRefreshRetry = false)
        // Tokens are cleared whatever the server answered. A failed logout is then reported as
        // Success(Unit) with no server message.
        store.clearTokens()
        return when (res) {
            is ApiResult.Success -> ApiResult.Success(Unit, res.message, res.serverTimeMs)
            is ApiResult.Failure -> ApiResult.Success(Unit)
        }
    }

    fun fetchPlans(): ApiResult<List<PlanItem>> {
        val res = execute("GET", "app/plans")
        return when (res) {
            is ApiResult.Success -> {
                // Plans are read from "plans" or "items"; with neither present the result is an
                // empty list.
                val arr = res.data.optJSONArray("plans") ?: res.data.optJSONArray("items") ?: JSONArray()
                val list = ArrayList<PlanItem>()
                for (i in 0 until arr.length()) {
                    // Non-object entries are skipped, but i still counts them. An entry at index 2
                    // with no code or id therefore gets code "plan_2".
                    val o = arr.optJSONObject(i) ?: continue
                    val feats = mutableListOf<String>()
                    val fArr = o.optJSONArray("features")
                    if (fArr != null) {
                        // Each feature element is read with optString, so it is always stored as a
                        // string.
                        for (j in 0 until fArr.length()) feats.add(fArr.optString(j))
                    }
                    // Months comes from months or duration_months and is at least 1; price comes
                    // from price or price_pkr and is at least 0. A plan sent with months 0 and
                    // price -5 becomes 1 month at 0.
                    list.add(
                        PlanItem(
                            code = o.optString("code", o.optString("id", "plan_$i")),
                            name = o.optString("name", "Plan"),
                            months = o.optInt("months", o.optInt("duration_months", 1)).coerceAtLeast(1),
                            priceRupees = o.optInt("price", o.optInt("price_pkr", 0)).coerceAtLeast(0),
                            badge = o.optString("badge", ""),
                            features = feats,
                        ),
                    )
                }
                ApiResult.Success(list, res.message, res.serverTimeMs)
            }
            is ApiResult.Failure -> res
        }
    }

    fun fetchGateways(): ApiResult<List<PaymentGatewayItem>> {
        val res = execute("GET", "app/gateways")
        return when (res) {
            is ApiResult.Success -> {
                // This parses the same way as fetchPlans: "gateways" or "items", non-object
                // entries skipped, and a fallback id "gw_$i" built from the array position.
                val arr = res.data.optJSONArray("gateways") ?: res.data.optJSONArray("items") ?: JSONArray()
                val list = ArrayList<PaymentGatewayItem>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Each field tries a primary key and then an alternate key before falling back
                    // to a default.
                    list.add(
                        PaymentGatewayItem(
                            id = o.optString("id", o.optString("code", "gw_$i")),
                            name = o.optString("name", o.optString("bank_name", "Payment Gateway")),
                            accountTitle = o.optString("account_title", o.optString("title", "")),
                            accountNumber = o.optString("account_number", o.optString("account_no", "")),
                            iban = o.optString("iban", ""),
                            instructions = o.optString("instructions", o.optString("note", "")),
                        ),
                    )
                }
                ApiResult.Success(list, res.message, res.serverTimeMs)
            }
            is ApiResult.Failure -> res
        }
    }

    fun startPaymentOrder(
        planCode: String,
        gatewayId: String,
        kind: String = "new",
    ): ApiResult<PayOrderStartResult> {
        val body = JSONObject().apply {
            put("plan_code", planCode.trim())
            put("gateway_id", gatewayId.trim())
            put("kind", kind.trim())
            put("device_id", store.getDeviceId())
            if (store.getShopUuid().isNotBlank()) put("shop_uuid", store.getShopUuid())
        }
        val res = execute("POST", "app/pay/start", body)
        return when (res) {
            is ApiResult.Success -> {
                val d = res.data
                val orderNo = d.optString("order_no", d.optString("order_id", "")).trim()
                // The pending order number is stored only when the reply carries one under
                // order_no or order_id.
                if (orderNo.isNotBlank()) store.setPendingOrderNo(orderNo)
                // Plan code and gateway name fall back to the request arguments. Amount falls back
                // to price and then 0, and status to "pending".
                val result = PayOrderStartResult(
                    orderNo = orderNo,
                    amountRupees = d.optInt("amount", d.optInt("price", 0)),
                    planCode = d.optString("plan_code", planCode),
                    gatewayName = d.optString("gateway_name", gatewayId),
                    status = d.optString("status", "pending"),
                )
                ApiResult.Success(result, res.message, res.serverTimeMs)
            }
            is ApiResult.Failure -> res
        }
    }

    fun confirmPaymentOrder(orderNo: String, paymentRefTid: String): ApiResult<PayOrderStatusResult> {
        val cleanOrder = orderNo.trim()
        val cleanTid = paymentRefTid.trim()
        // Validation is local and needs no network. The trimmed order number must be non-empty and
        // the trimmed TID at least 4 characters, so "12 3 " (trimmed "12 3") passes and "abc"
        // fails with UNKNOWN and no HTTP status.
        if (cleanOrder.isEmpty() || cleanTid.length < 4) {
            return ApiResult.Failure(
                ApiErrorCode.UNKNOWN,
                "Please enter a valid Transaction ID (TID / Reference Number).",
            )
        }
        val body = JSONObject().apply {
            put("order_no", cleanOrder)
            put("payment_ref", cleanTid)
            put("device_id", store.getDeviceId())
            if (store.getShopUuid().isNotBlank()) put("shop_uuid", store.getShopUuid())
        }
        val res = execute("POST", "app/pay/confirm", body)
        return when (res) {
            is ApiResult.Success -> {
                val d = res.data
                val status = ServerLicenseStatus.fromWire(d.optString("status", "pending"))
                // Updates status and check time in the stored snapshot. It keeps the last server
                // time when the reply has none, clears the pending order once ACTIVE and otherwise
                // pins it to this order. Expiry is left unchanged here.
                store.saveLicenseSnapshot(
                    store.getLicenseSnapshot().copy(
                        status = status,
                        lastCheckWallMs = System.currentTimeMillis(),
                        lastServerTimeMs = res.serverTimeMs.takeIf { it > 0 } ?: store.getLicenseSnapshot().lastServerTimeMs,
                        pendingOrderNo = if (status == ServerLicenseStatus.ACTIVE) "" else cleanOrder,
                    ),
                )
                // expiresAtMs is taken from expires_at_ms or expires_at, is 0 when both are
                // absent, and is returned but not persisted by this method.
                ApiResult.Success(
                    PayOrderStatusResult(
                        orderNo = cleanOrder,
                        status = status,
                        message = res.message,
                        expiresAtMs = d.optLong("expires_at_ms", d.optLong("expires_at", 0L)),
                    ),
                    res.message,
                    res.serverTimeMs,
                )
            }
            is ApiResult.Failure -> res
        }
    }

    fun checkPaymentOrderStatus(orderNo: String): ApiResult<PayOrderStatusResult> {
        // The order number is URL-encoded because it goes into the query string, so characters
        // such as & or spaces cannot break the query. The signer also receives this full path with
        // the query.
        val encOrder = URLEncoder.encode(orderNo.trim(), "UTF-8")
        val res = execute("GET", "app/pay/status?order_no=$encOrder")
        return when (res) {
            is ApiResult.Success -> {
                val d = res.data
                val status = ServerLicenseStatus.fromWire(d.optString("status", "pending"))
                val exp = d.optLong("expires_at_ms", d.optLong("expires_at", 0L))
                val cur = store.getLicenseSnapshot()
                // Unlike confirmPaymentOrder, this also updates expiry, but only when the server
                // sends a positive value; otherwise the stored expiry stays.
                val merged = cur.copy(
                    status = status,
                    expiresAtMs = if (exp > 0) exp else cur.expiresAtMs,
                    lastCheckWallMs = System.currentTimeMillis(),
                    lastServerTimeMs = res.serverTimeMs.takeIf { it > 0 } ?: cur.lastServerTimeMs,
                    pendingOrderNo = if (status == ServerLicenseStatus.ACTIVE) "" else orderNo.trim(),
                )
                store.saveLicenseSnapshot(merged)
                // The returned expiry is the raw value and can be 0 even though the stored
                // snapshot kept the older expiry.
                ApiResult.Success(
                    PayOrderStatusResult(orderNo.trim(), status, res.message, exp),
                    res.message,
                    res.serverTimeMs,
                )
            }
            is ApiResult.Failure -> res
        }
    }

    fun fetchAppLicense(useAuthenticatedDetail: Boolean = false): ApiResult<LicenseSnapshot> {
        // The authenticated endpoint sends the bearer token and can trigger a token refresh; the
        // app endpoint does neither.
        val endpoint = if (useAuthenticatedDetail) "license/status" else "app/license"
        val res = execute("GET", endpoint, authed = useAuthenticatedDetail)
        return when (res) {
            is ApiResult.Success -> {
                val d = res.data
                // License fields are read from a nested "license" object when present, otherwise
                // from the data object itself.
                val lic = d.optJSONObject("license") ?: d
                val status = ServerLicenseStatus.fromWire(lic.optString("status", "none"))
                val expiresAt = lic.optLong("expires_at_ms", lic.optLong("expires_at", 0L))
                val daysLeft = lic.optInt("days_left", 0)
                val planName = lic.optString("plan_name", lic.optString("plan", ""))
                val bannedReason = lic.optString("banned_reason", lic.optString("reason", ""))
                val now = System.currentTimeMillis()
                // The server time from execute is preferred, with the data's server_time_ms as a
                // fallback.
                val srvTime = res.serverTimeMs.takeIf { it > 0L } ?: d.optLong("server_time_ms", 0L)
                // A fresh snapshot replaces the stored one, so fields the server omits take their
                // defaults, such as days_left 0. The last server time and the pending order are
                // the only values carried over from the stored snapshot, and the pending order is
                // cleared once ACTIVE.
                val snap = LicenseSnapshot(
                    status = status,
                    expiresAtMs = expiresAt,
                    daysLeft = daysLeft,
                    planName = planName,
                    bannedReason = bannedReason,
                    lastCheckWallMs = now,
                    lastServerTimeMs = if (srvTime > 0) srvTime else store.getLicenseSnapshot().lastServerTimeMs,
                    pendingOrderNo = if (status == ServerLicenseStatus.ACTIVE) "" else store.getLicenseSnapshot().pendingOrderNo,
                )
                store.saveLicenseSnapshot(snap)
                // srvTime may be 0 here, even though the saved snapshot kept an older server time.
                ApiResult.Success(snap, res.message, srvTime)
            }
            is ApiResult.Failure -> res
        }
    }

    /**
     * Sends one request and converts every outcome into an ApiResult, so it only throws if
     * building a user message throws. An authed call that gets 401 for an expired or missing token
     * refreshes once and repeats itself with retries disabled.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun execute(
        method: String,
        relativePath: String,
        body: JSONObject? = null,
        authed: Boolean = false,
        allowRefreshRetry: Boolean = true,
    ): ApiResult<JSONObject> {
        var conn: HttpURLConnection? = null
        return try {
            // Leading slashes are stripped so "/app/config" and "app/config" give the same URL,
            // and the signer receives the same cleaned path.
            val clean = relativePath.trimStart('/')
            val url = URL(baseUrl() + clean)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-App-Id", appId())
            conn.setRequestProperty("X-Api-Key", apiKey())
            // Device id and shop uuid come from the store on every call, so a uuid saved by an
            // earlier call is sent from then on.
            conn.setRequestProperty("X-Device-Id", store.getDeviceId())
            conn.setRequestProperty("X-App-Version", "1.4.0")
            if (store.getShopUuid().isNotBlank()) {
                conn.setRequestProperty("X-Shop-Uuid", store.getShopUuid())
            }
            if (authed) {
                // A blank token is left off rather than sent as an empty bearer.
                val token = store.getAccessToken()
                if (token.isNotBlank()) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }
            }
            val signer = requestSigner
            // The signer gets the method, path, current time, device id and API key. Its headers
            // are set last, and setRequestProperty replaces values, so a header with the same name
            // overrides a default one.
            if (signer != null) {
                val ts = System.currentTimeMillis()
                for ((k, v) in signer.signHeaders(method, clean, ts, store.getDeviceId(), apiKey())) {
                    conn.setRequestProperty(k, v)
                }
            }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is written before responseCode is read, because reading the code sends
                // the request.
                conn.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            }
            // For 4xx and 5xx the body is read from errorStream, which may be null and then reads
            // as empty.
            val code = conn.responseCode
            val text = readStream(
                if (code >= 400) conn.errorStream else conn.inputStream,
            )
            // An empty body gives SERVER_ERROR for 5xx and MALFORMED_RESPONSE otherwise, so an
            // empty 204 reply is MALFORMED_RESPONSE.
            if (text.isBlank()) {
                return ApiResult.Failure(
                    if (code >= 500) ApiErrorCode.SERVER_ERROR else ApiErrorCode.MALFORMED_RESPONSE,
                    LicenseStateMachine.userMessageForError(
                        if (code >= 500) ApiErrorCode.SERVER_ERROR else ApiErrorCode.MALFORMED_RESPONSE,
                        null,
                    ),
                    code,
                )
            }
            // A body that is not a JSON object yields MALFORMED_RESPONSE, keeping the HTTP code.
            val envelope = try {
                JSONObject(text)
            } catch (e: Exception) {
                return ApiResult.Failure(
                    ApiErrorCode.MALFORMED_RESPONSE,
                    LicenseStateMachine.userMessageForError(ApiErrorCode.MALFORMED_RESPONSE, null),
                    code,
                )
            }
            // The envelope's success flag defaults to whether the status is 2xx. Both the flag and
            // a status below 400 are needed, so a 200 with "success": false is a failure.
            val success = envelope.optBoolean("success", code in 200..299)
            val apiCode = envelope.optString("code", "")
            val message = envelope.optString("message", "")
            // With no "data" object the whole envelope serves as data, which lets callers read
            // top-level fields.
            val data = envelope.optJSONObject("data") ?: envelope
            // Server time comes from data's server_time_ms, then the envelope's timestamp, then 0.
            val serverTime = data.optLong("server_time_ms", envelope.optLong("timestamp", 0L))
            if (success && code < 400) {
                ApiResult.Success(data, message.ifBlank { "OK" }, serverTime)
            } else {
                // The envelope code and HTTP status together choose the error kind, and the server
                // message feeds the user message.
                val mapped = ApiErrorCode.fromCode(apiCode, code)
                if (authed && allowRefreshRetry && code == 401 &&
                    (mapped == ApiErrorCode.TOKEN_EXPIRED || mapped == ApiErrorCode.NO_TOKEN)
                ) {
                    // The connection is closed and nulled before refreshing, so the finally block
                    // does not close it a second time while the refresh and retry open their own
                    // connections.
                    conn.disconnect()
                    conn = null
                    if (authRefreshBlocking()) {
                        // The retry runs with allowRefreshRetry=false, so there is at most one
                        // refresh per call. If the refresh fails, the original 401 Failure below
                        // is returned.
                        return execute(method, relativePath, body, authed = true, allowRefreshRetry = false)
                    }
                }
                ApiResult.Failure(
                    mapped,
                    LicenseStateMachine.userMessageForError(mapped, message),
                    code,
                )
            }
        } catch (e: UnknownHostException) {
            // An unresolvable host is reported as offline, with no HTTP status.
            ApiResult.Failure(
                ApiErrorCode.NETWORK_OFFLINE,
                LicenseStateMachine.userMessageForError(ApiErrorCode.NETWORK_OFFLINE, null),
            )
        } catch (e: SocketTimeoutException) {
            // This covers both connect and read timeouts.
            ApiResult.Failure(
                ApiErrorCode.TIMEOUT,
                LicenseStateMachine.userMessageForError(ApiErrorCode.TIMEOUT, null),
            )
        } catch (e: Exception) {
            // Any other exception, including a malformed URL or an I/O error, is also reported as
            // NETWORK_OFFLINE.
            ApiResult.Failure(
                ApiErrorCode.NETWORK_OFFLINE,
                LicenseStateMachine.userMessageForError(ApiErrorCode.NETWORK_OFFLINE, null),
            )
        } finally {
            // Runs on every path, including the early returns; conn is null here only after the
            // refresh branch has already closed it.
            conn?.disconnect()
        }
    }

    /**
     * A null stream gives "", which sends execute into its blank-body handling. Otherwise the
     * whole stream is read as UTF-8 and then closed.
     */
    private fun readStream(stream: InputStream?): String {
        if (stream == null) return ""
        return BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }
    }
}
