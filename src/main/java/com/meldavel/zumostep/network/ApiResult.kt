/*
 * Represents a call outcome as typed data or a status code with message; Error uses Nothing, so it
 * fits any ApiResult type.
 */
package com.meldavel.zumostep.network

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(val statusCode: Int, val message: String) : ApiResult<Nothing>()
}
