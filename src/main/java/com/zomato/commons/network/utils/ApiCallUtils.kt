/*
 * Runs a Retrofit call and turns its outcome into a Resource. A successful response with a body
 * gives success. A failed status, a null body or a logged exception gives error.
 */
package com.zomato.commons.network.utils

import com.zomato.commons.logging.ZLogger
import com.zomato.commons.network.Resource
import java.util.concurrent.CancellationException
import retrofit2.Response

suspend inline fun <T : Any> safeApiCall(crossinline request: suspend () -> Response<T>): Resource<T> {
    return try {
        val webServiceResponse = request.invoke()
        if (webServiceResponse.isSuccessful) {
            // A successful status with a null body, such as a 204 reply, still yields error.
            webServiceResponse.body()?.let { Resource.success(it) } ?: Resource.error()
        } else {
            Resource.error()
        }
    } catch (e: Exception) {
        // Cancellation is normal coroutine flow, so it is not logged but passed on.
        if (e is CancellationException) throw e
        ZLogger.log(e)
        Resource.error()
    }
}
