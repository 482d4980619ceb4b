/*
 * Reports listener events at the hand-off between the internal and external interceptor stages,
 * for requests whose NetworkEventTag has a non-empty id. It works like
 * NetworkEventFirstInterceptor but with the opposite pairing. The internal-request-end and
 * external-request-start events fire before the request goes on. The external-response-end and
 * internal-response-start events fire after the response returns.
 */
package com.zomato.commons.network.metrics.interceptors

import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.metrics.models.NetworkEventTag
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The last interceptor added to OkHttp which is responsible for handling
 * [NetworkEventListener.onInternalRequestInterceptorsEnd],[NetworkEventListener.onExternalRequestInterceptorsStart],
 * [NetworkEventListener.onExternalResponseInterceptorsEnd] and [NetworkEventListener.onInternalResponseInterceptorsStart]
 * callbacks
 *
 */
class NetworkEventLastInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Untagged requests, or those with an empty id, bypass every event and are forwarded
        // unchanged.
        val requestId = originalRequest
            .tag(NetworkEventTag::class)
            ?.id
            .takeIf { it?.isNotEmpty() == true }
            ?: return chain.proceed(originalRequest)

        NetworkConfigHolder.networkEventListener?.apply {
            onInternalRequestInterceptorsEnd(requestId, originalRequest)
            onExternalRequestInterceptorsStart(requestId, originalRequest)
            // The response is handed back only after both response-side events. If proceed throws,
            // both are skipped.
            val response = chain.proceed(originalRequest)
            onExternalResponseInterceptorsEnd(requestId, originalRequest)
            onInternalResponseInterceptorsStart(requestId, originalRequest)
            return response
        }
        // Used only when no listener is set, so the request still proceeds.
        return chain.proceed(originalRequest)
    }
}
