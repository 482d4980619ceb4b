/*
 * Holds the network client's settings, copied field by field from a NetworkPreferencesInterface
 * when the object is built. Each property runs its getter once at construction. Later changes
 * behind the interface are not picked up unless a field is reassigned, since every field is a
 * public var. Beyond the two AtomicBoolean fallbacks, values are stored as given, with no range or
 * null checks.
 */
package com.zomato.commons.network

import android.util.Pair
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Authenticator
import okhttp3.Interceptor
import retrofit2.CallAdapter
import retrofit2.Converter

class NetworkConfig(networkPreferencesInterface: NetworkPreferencesInterface) {

    var API_KEY: String? = networkPreferencesInterface.apiKey

    var CLIENT_ID: String? = networkPreferencesInterface.clientId

    var SOURCE: String? = networkPreferencesInterface.source

    var VERSION: Int = networkPreferencesInterface.appVersion

    var BETA_VERSION: Int = networkPreferencesInterface.betaAppVersion

    var IS_BETA_VARIANT: Boolean = networkPreferencesInterface.isBetaVariant

    var VERSION_STRING: String? = networkPreferencesInterface.versionString

    var IS_TEST_BUILD: Boolean = networkPreferencesInterface.isTestBuild

    var ENABLE_STAGING_COOKIE: Boolean = networkPreferencesInterface.isStagingServerEnabled

    var COOKIE_NAME: String? = networkPreferencesInterface.cookieName

    var COOKIE_VALUE: String? = networkPreferencesInterface.cookieValue

    var NETWORK_LOGGING: Boolean = networkPreferencesInterface.isNetworkLoggingEnabled

    var NETWORK_LOG_LEVEL: Int = networkPreferencesInterface.networkLogLevel

    var SERVER: String? = networkPreferencesInterface.server

    var SERVER_WITHOUT_VERSION: String? = networkPreferencesInterface.serverWithoutVersion

    var GUEST_ACCESS_UUID: String? = networkPreferencesInterface.guestAccessToken

    /**
     * Uses android.util.Pair, so the two strings are read through its first and second fields.
     */
    var ZDEV_AUTH: Pair<String, String>? = networkPreferencesInterface.zdevAuth

    var OAUTH_API_BASE_URL: String? = networkPreferencesInterface.oauthApiBaseUrl

    var SSL_PINNING_STATE: Boolean = networkPreferencesInterface.sslPinningState

    /**
     * Kept separate from NETWORK_INTERCEPTORS, matching OkHttp's split between application-level
     * and network-level interceptors.
     */
    var INTERCEPTORS: List<Interceptor>? = networkPreferencesInterface.interceptors

    var NETWORK_INTERCEPTORS: List<Interceptor>? = networkPreferencesInterface.networkInterceptors

    var ADAPTERS: List<CallAdapter.Factory>? = networkPreferencesInterface.adapters

    var CONVERTER_FACTORY: List<Converter.Factory>? = networkPreferencesInterface.converterFactory

    var CLASS_DESERIALIZER_MAP: Map<Type, Any>? = networkPreferencesInterface.classDeserializerMap

    var HEADERS: Map<String, String>? = networkPreferencesInterface.headers

    /**
     * The timeouts are taken without validation, so a zero or negative value reaches whatever code
     * consumes them unchanged.
     */
    var CALL_TIMEOUT_IN_SEC: Long = networkPreferencesInterface.callTimeOut

    var CONNECT_TIMEOUT_IN_SEC: Long = networkPreferencesInterface.connectionTimeOut

    var READ_TIMEOUT_IN_SEC: Long = networkPreferencesInterface.readTimeOut

    var WRITE_TIMEOUT_IN_SEC: Long = networkPreferencesInterface.writeTimeOut

    var AUTHENTICATOR: Authenticator? = networkPreferencesInterface.authenticator

    var ZEPHYR_ENABLED_STATE: Boolean = networkPreferencesInterface.zephyrEnabledState

    /**
     * When the interface supplies an AtomicBoolean, this field holds that same object, so a flip
     * here is seen by the interface's owner too. When it returns null, a new false flag is created
     * that only this config can see.
     */
    var HAS_REINIT_CLIENT_HAPPENED_BEFORE: AtomicBoolean = networkPreferencesInterface.hasReInitClientHappenedBefore ?: AtomicBoolean(false)

    /**
     * Same sharing rule as HAS_REINIT_CLIENT_HAPPENED_BEFORE: it is shared only when the interface
     * returns an instance, and otherwise starts false locally.
     */
    var HAS_PROCESSED_CERT_RESPONSE: AtomicBoolean = networkPreferencesInterface.hasProcessedCertResponse ?: AtomicBoolean(false)

    /**
     * Read through method calls rather than properties, but still evaluated only once, at
     * construction.
     */
    var SHOULD_INCLUDE_WITHOUT_EXPOSE_ANNOTATION_FIELDS: Boolean = networkPreferencesInterface.shouldIncludeFieldsWithoutExposeAnnotation()

    var SHOULD_ENABLE_LONG_OR_DOUBLE_OBJECT_TO_NUMBER_STRATEGY: Boolean = networkPreferencesInterface.shouldEnableLongOrDoubleObjectToNumberStrategy()

    var IS_PROTO_ENABLED: Boolean = networkPreferencesInterface.isProtoEnabled

    var SHOULD_USE_PROTO_GSON_CONVERTOR: Boolean = networkPreferencesInterface.shouldUseProtoGsonConverter()

    var SHOULD_SEND_RUNTIME_HEADERS: Boolean = networkPreferencesInterface.shouldSendRuntimeHeaders()
}
