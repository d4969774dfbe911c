/*
 * Passes the store setup fields unchanged to registerStoreSetup and returns its result, so it must
 * be called from a coroutine.
 */
package com.nortavia.smartkhata.ui

import com.nortavia.smartkhata.account.model.ApiResult

internal suspend fun AccountLicenseActivity.registerStoreSetupRequest(
    shop: String,
    owner: String,
    phone: String,
    city: String,
    email: String,
    pass: String
): ApiResult<String> = apiClient.registerStoreSetup(shop, owner, phone, city, email, pass)
