/*
 * Declares a listener with one callback per stage of a network call, each receiving a nullable id
 * and the OkHttp Request. Most stages come as Start and End pairs that bracket request parsing,
 * internal and external interceptors, the API call and response parsing, followed by end and
 * failure callbacks.
 */
package com.zomato.commons.network.metrics.interfaces

import okhttp3.Request

interface NetworkEventListener {
    fun onCallStart(id: String?,request: Request)
    fun onRequestParsingStart(id: String?,request: Request)
    fun onRequestParsingEnd(id: String?,request: Request)
    fun onInternalRequestInterceptorsStart(id: String?,request: Request)
    fun onInternalRequestInterceptorsEnd(id: String?,request: Request)
    fun onExternalRequestInterceptorsStart(id: String?,request: Request)
    fun onExternalRequestInterceptorsEnd(id: String?,request: Request)
    fun onAPICallStart(id: String?,request: Request)
    fun onAPICallEnd(id: String?,request: Request)
    fun onExternalResponseInterceptorsStart(id: String?,request: Request)
    fun onExternalResponseInterceptorsEnd(id: String?,request: Request)
    fun onInternalResponseInterceptorsStart(id: String?,request: Request)
    fun onInternalResponseInterceptorsEnd(id: String?,request: Request)
    fun onResponseParsingStart(id: String?,request: Request)
    fun onResponseParsingEnd(id: String?,request: Request)
    fun onCallEnd(id: String?,request: Request)
    /**
     * No Throwable is passed here, so a listener only has the id and request to go on.
     */
    fun onCallFailure(id: String?,request: Request)
}
