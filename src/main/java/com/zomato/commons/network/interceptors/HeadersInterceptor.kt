/*
 * Rewrites each outgoing request before it moves on down the chain. It starts from the shared
 * headers built by HttpManagerUtils.setHTTPHeaders, then adds encoding, routing, theme, location
 * and accessibility headers, and in test or Zephyr builds redirects gateway URLs. Settings come
 * from NetworkConfigHolder for this TAG and from BasePreferencesManager and are read on every
 * call, so a changed preference applies to the next request. All edits go into one builder, so a
 * later header() or url() call overrides an earlier one.
 */
package com.zomato.commons.network.interceptors

import com.zomato.commons.helpers.BasePreferencesManager
import com.zomato.commons.helpers.ResourceUtils
import com.zomato.commons.helpers.isScreenReaderOn
import com.zomato.commons.network.HttpManagerUtils
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.utils.HttpManagerConsts
import okhttp3.Interceptor
import okhttp3.Response

/**
 * An interceptor which is used to add API Headers used on each API call.
 */
class HeadersInterceptor(val TAG: String): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = HttpManagerUtils.setHTTPHeaders(
            originalRequest.newBuilder(),
            TAG
        )
        if (!NetworkConfigHolder.isInternalBuild()) {
            // Because Accept-Encoding is set explicitly, OkHttp does not decompress the body
            // itself; br and gzip responses must be decoded by an interceptor such as
            // BrotliInterceptor.
            requestBuilder.header(HttpManagerConsts.ACCEPT_ENCODING, "br, gzip")
        }
        if (NetworkConfigHolder.getConfig(TAG).IS_TEST_BUILD) {
            val requestUrl = originalRequest.url.toString()
            val routingInfo = BasePreferencesManager.getString(BasePreferencesManager.ZDEV_GATEWAY_ROUTING_CONTEXT, "")
            if (routingInfo.isNotEmpty()) {
                requestBuilder.addHeader(HttpManagerConsts.ROUTING_CONTEXT, routingInfo)
            }
            if (requestUrl.contains("/gw/")) {
                val domain = requestUrl.substringAfter("https://").substringBefore("/gw/").removeSuffix("/")
                val zdevUrl = NetworkConfigHolder.getZDEVUrl(TAG).orEmpty()
                if (zdevUrl.isEmpty() || zdevUrl == ZDEV_DEFAULT_API_END_POINT) {
                    val updatedUrl = requestUrl.replace(domain, "gateway.staging.example")
                    requestBuilder.url(updatedUrl)
                }
            } else if (requestUrl.contains("/gateway/")) {
                val domain =
                    requestUrl.substringAfter("https://").substringBefore("/gateway/").removeSuffix("/")
                val zdevUrl = NetworkConfigHolder.getZDEVUrl(TAG).orEmpty()
                if (zdevUrl.isEmpty() || zdevUrl == ZDEV_DEFAULT_API_END_POINT) {
                    val updatedUrl = requestUrl.replace(domain, "gateway.staging.example")
                    requestBuilder.url(updatedUrl)
                }
            }
        }
        if (NetworkConfigHolder.getConfig(TAG).ZEPHYR_ENABLED_STATE) {
            val curUrl = originalRequest.url.toString()
            if (curUrl.contains("/gw/") && curUrl.contains("proxy.staging.example")) {
                // This reads the original URL, so it overrides any test-build rewrite above. For a
                // proxy-host URL with path /svc/gw/x, domainPath is /svc and the result has path
                // /gw/x.
                val domainPath = curUrl.substringAfter("proxy.staging.example").substringBefore("/gw/")
                val urlWithoutDomainPath = curUrl.replace(domainPath, "")
                requestBuilder.url(urlWithoutDomainPath)
            }
        }
        if (NetworkConfigHolder.getConfig(TAG).IS_PROTO_ENABLED) {
            requestBuilder.removeHeader(HttpManagerConsts.ACCEPT)
            requestBuilder.header(HttpManagerConsts.ACCEPT, HttpManagerConsts.ACCEPT_X_PROTOBUF)
        }

        val currentAppTheme = BasePreferencesManager.getString("theme", "default")
        requestBuilder.header(HttpManagerConsts.APP_THEME, currentAppTheme)

        val currentAppAppearance = BasePreferencesManager.getString("app_appearance", "LIGHT")
        requestBuilder.header(HttpManagerConsts.APP_APPEARANCE, currentAppAppearance)

        val systemThemeAppearance = BasePreferencesManager.getString("system_theme", "UNSPECIFIED")
        requestBuilder.header(HttpManagerConsts.SYSTEM_THEME, systemThemeAppearance)

        val locationToken = BasePreferencesManager.getString(BasePreferencesManager.X_LOCATION_TOKEN, "")
        if (locationToken.isNotEmpty()) {
            requestBuilder.header(HttpManagerConsts.X_LOCATION_TOKEN, locationToken)
        }

        requestBuilder.header(HttpManagerConsts.X_TALKBACK_ACTIVE, if(ResourceUtils.getContext().isScreenReaderOn()) "1" else "0")
        // method() re-applies the original verb and body before building. The request then goes to
        // the next interceptor, and its response is returned unchanged.
        return chain.proceed(requestBuilder.method(originalRequest.method, originalRequest.body).build())

    }


    /**
     * It is compared with getZDEVUrl by exact string equality, so the trailing slash matters.
     */
    val ZDEV_DEFAULT_API_END_POINT: String
        get() = "https://gateway.staging.example/"
}
