/*
 * Reports listener events around everything later in the OkHttp interceptor chain, for requests
 * whose NetworkEventTag (such as the one NetworkEventCallFactory adds) has a non-empty id. The
 * request-side events fire before the request is passed on, and the response-side events fire
 * after the response comes back.
 */
package com.zomato.commons.network.metrics.interceptors

import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.metrics.models.NetworkEventTag
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The first interceptor added to OkHttp which is responsible for handling
 * [NetworkEventListener.onRequestParsingEnd],[NetworkEventListener.onInternalRequestInterceptorsStart],
 * [NetworkEventListener.onInternalResponseInterceptorsEnd] and
 * [NetworkEventListener.onResponseParsingStart] callbacks
 *
 */
class NetworkEventFirstInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // A missing tag or an empty id skips all events, and the request is just forwarded
        // unchanged.
        val requestId = originalRequest
            .tag(NetworkEventTag::class)
            ?.id
            .takeIf { it?.isNotEmpty() == true }
            ?: return chain.proceed(originalRequest)

        NetworkConfigHolder.networkEventListener?.apply {
            onRequestParsingEnd(requestId, originalRequest)
            onInternalRequestInterceptorsStart(requestId, originalRequest)
            // If proceed throws, the two response-side events are not reported for this request.
            val response = chain.proceed(originalRequest)
            onInternalResponseInterceptorsEnd(requestId, originalRequest)
            onResponseParsingStart(requestId, originalRequest)
            return response
        }
        // Reached only when no listener is registered, so the request still goes through the
        // chain.
        return chain.proceed(originalRequest)
    }
}
