package com.zomato.commons.network.interceptors

import android.content.Context
import com.zomato.commons.helpers.BasePreferencesManager
import com.zomato.commons.helpers.ResourceUtils
import com.zomato.commons.helpers.isScreenReaderOn
import com.zomato.commons.network.HttpManagerUtils
import com.zomato.commons.network.NetworkConfigHolder
import okhttp3.Interceptor
import okhttp3.Response

/**
 * An interceptor which is used to add API Headers used on each API call.
 */
class HeadersInterceptor(val TAG: String): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val request = HttpManagerUtils.setHTTPHeaders(
            originalRequest.newBuilder(),
            TAG
        )
        // Setting Accept-Encoding by hand turns off OkHttp's own transparent gzip handling, so
        // compressed bodies reach the caller undecoded unless BrotliInterceptor is in the chain.
        if (!NetworkConfigHolder.isInternalBuild()) {
            request.header("Accept-Encoding", "br, gzip")
        }
        if (NetworkConfigHolder.getConfig(TAG).IS_TEST_BUILD) {
            val urlRequest = originalRequest.url.toString()
            val routingInfo = BasePreferencesManager.getString("ZDEV_GATEWAY_ROUTING_CONTEXT", "")
            if (routingInfo.isNotEmpty()) {
                request.addHeader("routing_context", routingInfo)
            }
            if (urlRequest.contains("/gw/")) {
                val domain = urlRequest.substringAfter("https://").substringBefore("/gw/").removeSuffix("/")
                val zdevUrl = NetworkConfigHolder.getZDEVUrl(TAG).orEmpty()
                // The gateway host is rewritten only when no ZDEV URL is set or it equals the
                // default endpoint.
                if (zdevUrl.isEmpty() || zdevUrl == ZDEV_DEFAULT_API_END_POINT) {
                    val updatedDomain = urlRequest.replace(domain, "gateway.staging.example")
                    request.url(updatedDomain)
                }
            } else if (urlRequest.contains("/gateway/")) {
                val domain =
                    urlRequest.substringAfter("https://").substringBefore("/gateway/").removeSuffix("/")
                val zdevUrl = NetworkConfigHolder.getZDEVUrl(TAG).orEmpty()
                if (zdevUrl.isEmpty() || zdevUrl == ZDEV_DEFAULT_API_END_POINT) {
                    val updatedDomain = urlRequest.replace(domain, "gateway.staging.example")
                    request.url(updatedDomain)
                }
            }
        }
        if (NetworkConfigHolder.getConfig(TAG).ZEPHYR_ENABLED_STATE) {
            // This reads the original URL, so when both flags are set this rewrite replaces the
            // test-build one above.
            val curUrl = originalRequest.url.toString()
            if (curUrl.contains("/gw/") && curUrl.contains("proxy.staging.example")) {
                val domainPath = curUrl.substringAfter("proxy.staging.example").substringBefore("/gw/")
                val curUrlProvClear = curUrl.replace(domainPath, "")
                request.url(curUrlProvClear)
            }
        }
        if (NetworkConfigHolder.getConfig(TAG).IS_PROTO_ENABLED) {
            request.removeHeader("Accept")
            request.header("Accept", "application/x-protobuf")
        }

        // The appearance headers are always sent, using the fallback values when nothing is
        // stored.
        val currentAppTheme = BasePreferencesManager.getString("theme", "default")
        request.header("X-APP-THEME", currentAppTheme)

        val currentAppAppearance = BasePreferencesManager.getString("app_appearance", "LIGHT")
        request.header("X-APP-APPEARANCE", currentAppAppearance)

        val systemThemeAppearance = BasePreferencesManager.getString("system_theme", "UNSPECIFIED")
        request.header("X-SYSTEM-APPEARANCE", systemThemeAppearance)

        val locationToken = BasePreferencesManager.getString("x-location-token", "")
        if (locationToken.isNotEmpty()) {
            request.header("x-location-token", locationToken)
        }

        val context: Context = ResourceUtils.getContext()
        request.header("X-Accessibility-Voice-Over-Enabled", if(context.isScreenReaderOn()) "1" else "0")
        // The original method and body are set again on the modified builder before the request
        // goes on.
        return chain.proceed(request.method(originalRequest.method, originalRequest.body).build())

    }


    /**
     * Both gateway branches compare against this value.
     */
    val ZDEV_DEFAULT_API_END_POINT: String
        get() = "https://gateway.staging.example/"
}
