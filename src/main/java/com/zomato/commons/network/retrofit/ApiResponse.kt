/*
 * A Success may hold a null body, as for a 204 reply, so matching on the type alone does not
 * promise data.
 */
package com.zomato.commons.network.retrofit

/**
 * What a LiveData service call delivers: the parsed body of a successful response, or the error
 * (an HttpException for an unsuccessful response).
 */
sealed class ApiResponse<T> {
    data class Success<T>(val body: T?) : ApiResponse<T>()

    data class Error<T>(val error: Throwable) : ApiResponse<T>()
}
