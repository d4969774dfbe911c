/*
 * Declares one contract that turns request details into signature headers.
 */
package com.nortavia.smartkhata.account.net

interface RequestSigner {
    fun signHeaders(method: String, path: String, timestampMs: Long, deviceId: String, apiKey: String): Map<String, String>
}
