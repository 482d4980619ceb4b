/*
 * Callback contract that the networking code uses to ask its host app for login navigation, header
 * values such as country, location, app version and app type, logging, token-refresh interceptors,
 * feature flags and request performance traces. It also carries the retry and transport settings
 * inherited from NetworkRemoteConfigsCallback. Members with bodies here supply fallbacks, so an
 * implementer must define only the abstract ones.
 */
package com.zomato.commons.common

import android.content.Context
import android.os.Bundle
import com.google.gson.JsonElement
import com.zomato.commons.network.CacheConfig
import com.zomato.commons.network.metrics.interfaces.NetworkEventListener
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

interface NetworkCommunicator : NetworkRemoteConfigsCallback {
    fun isInternalBuild(): Boolean = false

    fun openLogin(context: Context, bundle: Bundle, source: String)

    fun openLogin(source: String)

    fun reInitNetworkKit()

    val countryId: Int

    val locationAccuracy: Int

    val appVersion: String?

    fun getPageName(url: HttpUrl): String

    fun shouldLogJsonResponse(): Boolean

    fun logAndPrintException(throwable: Throwable)

    fun getLoginCookieJar(): CookieJar

    val runtimeHeaders: HashMap<String, String>

    val longitudeForHeaders: Double

    fun parsingFailureDetected(e: Throwable)

    fun tokenRefreshInterceptor(tag: String): Interceptor

    fun isDynamicOAuthRenewTokenFlowEnabled(): Boolean

    val appType: String

    fun onSSLPinningFailure() {}

    fun getResponseForMockingBird(pageName: String?, type: String): JsonElement? = null

    fun getIsCharlesProxyEnabled(): Boolean

    fun logMessage(message: String)

    fun onNetworkCallAuthenticationFailed()

    fun onCdnCallComplete(contentSize: Long, url: String) {}

    /**
     * The default getter yields null, so there is no metrics listener unless an implementer
     * overrides it.
     */
    val networkEventListener: NetworkEventListener?
        get() = null

    val latitudeForHeaders: Double

    fun shouldUseParsingLogicV2(): Boolean

    fun getComponentName(): String?

    fun isNetworkKitIntegrationInAuthEnabled(): Boolean = false

    fun isParsingTimeLoggingEnabled(): Boolean = false

    fun shouldValidateVPNFailureError(): Boolean = false

    fun shouldFallbackToNormalHashMap(): Boolean = false

    fun cacheConfig(): CacheConfig? = null

    /**
     * Unlike the other flag defaults in this interface, this one stays on unless an implementer
     * turns it off.
     */
    fun isWebTokenFlowsEnabled(): Boolean = true

    fun getCurrentScreenInfo(): String

    // Firebase Perf Events Trace
    fun startFirebasePerfTrace(request: Request)

    /**
     * The response may be null, so an implementation must be able to end a trace started for a
     * request that produced no response.
     */
    fun stopFirebasePerfTrace(request: Request, response: Response?)
}
