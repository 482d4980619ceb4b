/*
 * Keeps network settings for the whole process, stored per client tag, along with one shared
 * communicator that supplies runtime behaviour. Callers register a NetworkConfig for a tag with
 * initialise and set the communicator with initialiseCommunicator. The accessors below then read
 * single fields through getConfig. Looking up a tag that was never registered logs details, sends
 * an event, asks the communicator to reinitialise, and then reads the map a second time. All state
 * lives in the companion object, so every caller in the process sees the same map and
 * communicator.
 */
package com.zomato.commons.network

import android.webkit.CookieManager
import com.google.gson.JsonElement
import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.JEvent
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.network.metrics.interfaces.NetworkEventListener
import com.zomato.commons.network.retrofit.RetrofitHelper
import okhttp3.Authenticator
import okhttp3.Interceptor
import retrofit2.CallAdapter
import retrofit2.Converter

class NetworkConfigHolder {
    companion object {
        /**
         * Maps each tag to its config, and the keys are what getClients reports. The value type is
         * nullable because initialise accepts a null config.
         */
        @JvmField
        val configsByTag: HashMap<String, NetworkConfig?> = HashMap()

        @JvmField
        var networkCommunicator: NetworkCommunicator? = null

        @JvmField
        var networkEventListener: NetworkEventListener? = null

        @JvmStatic
        fun getNetworkCommunicator(): NetworkCommunicator? = networkCommunicator

        @JvmStatic
        fun getConfig(tag: String): NetworkConfig {
            return when {
                isTagInitialized(tag) -> configsByTag[tag]!!
                else -> {
                    // The exception is only logged and never thrown. The caller still expects a
                    // config back once recovery has run.
                    val exception = RetrofitHelper.TagInitializeException("$tag has not been initialized")
                    networkCommunicator?.logMessage(Thread.currentThread().name)
                    // Logs the tags that are currently registered, together with the requested
                    // tag, so the log shows which tag was missing.
                    networkCommunicator?.logMessage(BaseGsonParser.convertObjectToJsonString(getClients(), tag))
                    networkCommunicator?.logAndPrintException(exception)
                    Jumbo.sendToJumbo(
                        JEvent.newBuilder()
                            .withEname("TagInitializeException")
                            .withVar1(BaseGsonParser.convertObjectToJsonString(getClients(), tag))
                            .build()
                    )
                    // Recovery depends on this call registering the tag again. If the tag is still
                    // absent afterwards, or the communicator is null, the map returns null and the
                    // next line throws NullPointerException.
                    networkCommunicator?.reInitNetworkKit()
                    configsByTag[tag]!!
                }
            }
        }

        @JvmStatic
        fun isTagInitialized(tag: String): Boolean = configsByTag.containsKey(tag)

        @JvmStatic
        fun getApiServer(tag: String) = getConfig(tag).SERVER

        @JvmStatic
        fun getOauthApiBaseUrl(tag: String) = getConfig(tag).OAUTH_API_BASE_URL

        @JvmStatic
        fun getApiServerWithoutVersion(tag: String) = getConfig(tag).SERVER_WITHOUT_VERSION

        @JvmStatic
        fun isTestBuild(tag: String) = getConfig(tag).IS_TEST_BUILD

        @JvmStatic
        fun isBetaVariant(tag: String) = getConfig(tag).IS_BETA_VARIANT

        @JvmStatic
        fun getClientId(tag: String) = getConfig(tag).CLIENT_ID

        @JvmStatic
        fun getAppVersion(tag: String) = getConfig(tag).VERSION

        @JvmStatic
        fun getBetaVersion(tag: String) = getConfig(tag).BETA_VERSION

        @JvmStatic
        fun getVersionString(tag: String) = getConfig(tag).VERSION_STRING

        @JvmStatic
        fun getGuestAccessUUID(tag: String) = getConfig(tag).GUEST_ACCESS_UUID

        @JvmStatic
        fun setGuestAccessUUID(uuid: String?, tag: String) {
            // Uses a direct map lookup with a safe call instead of getConfig. For an unknown tag
            // the write is dropped with no logging and no reinitialisation.
            configsByTag[tag]?.GUEST_ACCESS_UUID = uuid
        }

        @JvmStatic
        fun isStagingServerEnabled(tag: String) = getConfig(tag).ENABLE_STAGING_COOKIE

        @JvmStatic
        fun getSSLPinningState(tag: String) = getConfig(tag).SSL_PINNING_STATE

        @JvmStatic
        internal fun setSSLPinningState(tag: String, pinningState: Boolean) {
            // Goes through getConfig, so an unknown tag triggers the logging and reinitialisation
            // path before the write.
            getConfig(tag).SSL_PINNING_STATE = pinningState
        }

        @JvmStatic
        fun getStagingCookieValue(tag: String): String? {
            return getConfig(tag).COOKIE_VALUE
        }

        /**
         * Sets the configured cookie for webviews, only when the staging server is enabled.
         */
        @JvmStatic
        fun setWebViewCookie(tag: String) {
            // The cookie text is COOKIE_NAME, then "=", then COOKIE_VALUE. For example, a name of
            // "a" and a value of "b" give "a=b".
            if (isStagingServerEnabled(tag)) {
                CookieManager.getInstance().setCookie(
                    "https://www.foodapp.example/",
                    "${configsByTag[tag]?.COOKIE_NAME}=${configsByTag[tag]?.COOKIE_VALUE}")
            }
        }

        @JvmStatic
        fun getZDEVAuth(tag: String): String? {
            // ZDEV_AUTH is a pair. This accessor returns the second element as the auth value, and
            // getZDEVUrl returns the first element as the URL.
            return getConfig(tag).ZDEV_AUTH?.second
        }

        @JvmStatic
        fun getZDEVUrl(tag: String): String? {
            return getConfig(tag).ZDEV_AUTH?.first
        }

        @JvmStatic
        fun getCookieName(tag: String) = getConfig(tag).COOKIE_NAME

        @JvmStatic
        fun getCookieValue(tag: String) = getConfig(tag).COOKIE_VALUE

        @JvmStatic
        fun getApiKey(tag: String) = getConfig(tag).API_KEY

        @JvmStatic
        fun getSource(tag: String) = getConfig(tag).SOURCE

        @JvmStatic
        fun getHeaders(tag: String): HashMap<String, String> {
            // Each call builds a new map, so callers can change the result without affecting the
            // config.
            val headers: HashMap<String, String> = HashMap<String, String>()
            getConfig(tag).HEADERS?.apply {
                if (isNotEmpty()) headers.putAll(this)
            }
            // Runtime headers are added after the config headers, so they win on a shared key. For
            // example, config {"k":"1"} and runtime {"k":"2"} give "2".
            if (getConfig(tag).SHOULD_SEND_RUNTIME_HEADERS) {
                networkCommunicator?.runtimeHeaders?.apply {
                    if (isNotEmpty()) headers.putAll(this)
                }
            }
            return headers
        }

        @JvmStatic
        fun getTokenRefreshInterceptor(tag: String): Interceptor? {
            return networkCommunicator?.tokenRefreshInterceptor(tag)
        }

        /**
         * Comparing with true turns a missing communicator, and therefore a null result, into
         * false.
         */
        @JvmStatic
        fun isDynamicOAuthRenewTokenFlowEnabled() = networkCommunicator?.isDynamicOAuthRenewTokenFlowEnabled() == true

        @JvmStatic
        fun getInterceptors(tag: String): List<Interceptor>? = getConfig(tag).INTERCEPTORS

        @JvmStatic
        fun getNetworkInterceptors(tag: String): List<Interceptor>? = getConfig(tag).NETWORK_INTERCEPTORS

        @JvmStatic
        fun getAdapters(tag: String): List<CallAdapter.Factory>? = getConfig(tag).ADAPTERS

        /**
         * Recomputed on every read, so it follows whichever communicator is currently set.
         */
        val retryEnabled: Boolean
            get() = networkCommunicator?.retryEnabled() ?: false

        fun shouldEnableCURLLogging(): Boolean = networkCommunicator?.shouldEnableCURLLogging() ?: false

        /**
         * Converts the communicator's value to Long and falls back to 0 when no communicator is
         * set.
         */
        fun getMaxRetryCount(): Long = networkCommunicator?.getMaxRetryCount()?.toLong() ?: 0L

        fun getBaseRetryBackoffTime(): Long = networkCommunicator?.getBaseRetryBackoffTime()?.toLong() ?: 0L

        @JvmStatic
        fun getConverterFactory(tag: String): List<Converter.Factory>? = getConfig(tag).CONVERTER_FACTORY

        @JvmStatic
        fun getAuthenticator(tag: String): Authenticator? = getConfig(tag).AUTHENTICATOR

        @JvmStatic
        fun getZephyrEnabledState(tag: String) = getConfig(tag).ZEPHYR_ENABLED_STATE

        @JvmStatic
        fun getCallTimeOut(tag: String) = getConfig(tag).CALL_TIMEOUT_IN_SEC

        @JvmStatic
        fun getConnectTimeOut(tag: String) = getConfig(tag).CONNECT_TIMEOUT_IN_SEC

        @JvmStatic
        fun getReadTimeOut(tag: String) = getConfig(tag).READ_TIMEOUT_IN_SEC

        @JvmStatic
        fun getWriteTimeOut(tag: String) = getConfig(tag).WRITE_TIMEOUT_IN_SEC

        @JvmStatic
        fun getIsNetworkLoggingEnabled(tag: String) = getConfig(tag).NETWORK_LOGGING

        @JvmStatic
        fun getNetworkLogLevel(tag: String) = getConfig(tag).NETWORK_LOG_LEVEL

        @JvmStatic
        fun getHasProcessedCertResponse(tag: String) = getConfig(tag).HAS_PROCESSED_CERT_RESPONSE

        @JvmStatic
        fun isProtoEnabled(tag: String) = getConfig(tag).IS_PROTO_ENABLED

        @JvmStatic
        fun shouldUseProtoGsonConverter(tag: String) = getConfig(tag).SHOULD_USE_PROTO_GSON_CONVERTOR

        @JvmStatic
        fun getHasReInitClientHappenedBefore(tag: String) = getConfig(tag).HAS_REINIT_CLIENT_HAPPENED_BEFORE

        @JvmStatic
        fun getResponseForMockingBird(pageName: String?, type: String): JsonElement? =
            networkCommunicator?.getResponseForMockingBird(pageName, type)

        @JvmStatic
        fun getClassDeserializerMap(tag: String) = getConfig(tag).CLASS_DESERIALIZER_MAP

        /**
         * A null communicator is rejected with a RuntimeException and leaves the current state
         * unchanged.
         */
        fun initialiseCommunicator(communicator: NetworkCommunicator?) {
            if (communicator != null) {
                this.networkCommunicator = communicator
                // The listener is copied at this moment, so getNetworkEventListener returns this
                // copy rather than reading the communicator again.
                networkEventListener = communicator.networkEventListener
                // RetrofitHelper gets the same communicator after both fields here are set.
                RetrofitHelper.initialiseCommunicator(communicator)
            } else {
                throw RuntimeException("Communicator has not been initialized")
            }
        }

        fun isInternalBuild(): Boolean = networkCommunicator?.isInternalBuild() == true

        /**
         * The first registration for a tag wins. A later call with the same tag is ignored, so
         * this method cannot replace an existing config.
         */
        fun initialise(tag: String, networkConfig: NetworkConfig?) {
            if (configsByTag.containsKey(tag)) {
                return
            }
            configsByTag[tag] = networkConfig
        }

        fun getNetworkEventListener() = networkEventListener

        /**
         * Returns the registered tags in HashMap iteration order, which has no guaranteed
         * sequence.
         */
        fun getClients(): List<String> = configsByTag.map { it.key }.toList()
    }
}
