package com.nortavia.smartkhata.account.model

// Outcome of an API call: either the parsed data or an error code with a user-facing message.
sealed class ApiResult<out T> {
    data class Success<T>(
        val data: T,
        val message: String = "OK",
        val serverTimeMs: Long = 0L
    ) : ApiResult<T>()

    /**
     * ApiResult<Nothing> lets one Failure serve any ApiResult<T>; httpStatus defaults to 0.
     */
    data class Failure(
        val errorCode: ApiErrorCode,
        val userMessage: String,
        val httpStatus: Int = 0
    ) : ApiResult<Nothing>()
}
