package com.nortavia.smartkhata.account.model

/** Error codes for failed API calls. */
enum class ApiErrorCode {
    UNAUTHORIZED, INVALID_API_KEY, TOKEN_EXPIRED,
    NO_TOKEN,
    PLAN_EXPIRED,
    DEVICE_MISMATCH,         // token belongs to another device
    DEVICE_BLOCKED,
    /**
     * fromCode never yields NETWORK_OFFLINE, TIMEOUT or MALFORMED_RESPONSE.
     */
    NETWORK_OFFLINE, TIMEOUT, MALFORMED_RESPONSE, SERVER_ERROR, UNKNOWN;

    companion object {
        /** Maps a server error code, falling back to the HTTP status when the code is unknown. */
        fun fromCode(raw: String?, httpStatus: Int): ApiErrorCode = when (raw?.trim()?.uppercase()) {
            "NO_TOKEN"           -> NO_TOKEN
            "UNAUTHORIZED"       -> UNAUTHORIZED
            "TOKEN_EXPIRED"      -> TOKEN_EXPIRED
            "DEVICE_MISMATCH"    -> DEVICE_MISMATCH
            "DEVICE_BLOCKED"     -> DEVICE_BLOCKED
            "PLAN_EXPIRED"       -> PLAN_EXPIRED
            "INVALID_API_KEY"    -> INVALID_API_KEY
            else -> when (httpStatus) {
                // Reached only for a null, blank or unrecognised code, so a known code always wins
                // over the HTTP status. Other 4xx statuses become UNKNOWN.
                401  -> UNAUTHORIZED
                402  -> PLAN_EXPIRED
                else -> if (httpStatus >= 500) SERVER_ERROR else UNKNOWN
            }
        }
    }
}
