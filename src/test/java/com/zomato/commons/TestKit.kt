/*
 * TestCommunicator and TestPreferences answer the kit from public vars that a test sets. They
 * record what the kit reports (logins, exceptions, authentication and pinning failures) in
 * concurrent holders the test reads afterwards. initTag clears the recorded analytics, gives the
 * pair a fresh tag and initialises it unpinned, so preference switches must be set before that
 * call. withDeviceTrust swaps the JVM trust-store properties around a block and restores them.
 * idleUntil drives the main looper until a condition holds, for results that arrive through it.
 */
package com.zomato.commons

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.util.Pair
import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.Table
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.helpers.BasePreferencesManager
import com.zomato.commons.network.CacheConfig
import com.zomato.commons.network.NetworkConfig
import com.zomato.commons.network.NetworkKitInitializer
import com.zomato.commons.network.NetworkPreferencesInterface
import com.zomato.commons.network.metrics.interfaces.NetworkEventListener
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.CallAdapter
import retrofit2.Converter

/** The app's side of the kit in tests: a communicator whose switches a test sets. */
class TestCommunicator : NetworkCommunicator {
    /**
     * Retry is off until a test sets it; maxRetries and backoffMillis are what the kit gets as the
     * retry count and base backoff.
     */
    var retry = false
    var maxRetries = 3
    var backoffMillis = 1
    var retryAdapter = false
    var cronetDisabled = true
    var pinningDisabled = false
    var curlLogging = false
    var curlResponse = false
    var internalBuild = false
    var dynamicRenew = false
    var validateVpn = false
    var charlesProxy = false
    var parsingV2 = true
    var cache: CacheConfig? = null
    var cookieJar: CookieJar = CookieJar.NO_COOKIES
    /**
     * Passes requests on unchanged until a test replaces it. tokenRefreshInterceptor returns
     * whatever is stored at the moment it is called.
     */
    var refreshInterceptor = Interceptor { it.proceed(it.request()) }
    override var networkEventListener: NetworkEventListener? = null
    /**
     * Empty until a test puts entries in it; the same map object is returned on every read.
     */
    override val runtimeHeaders = HashMap<String, String>()
    /**
     * Concurrent holders, since the kit may call back on OkHttp's threads while the test thread
     * reads. A CopyOnWriteArrayList can be iterated while entries are being added.
     */
    val logins = CopyOnWriteArrayList<String>()
    val exceptions = CopyOnWriteArrayList<Throwable>()
    val authFailures = AtomicInteger()
    val pinningFailures = AtomicInteger()

    override fun retryEnabled() = retry
    override fun shouldEnableHappyEyeBalls() = false
    override fun getMaxRetryCount() = maxRetries
    override fun getBaseRetryBackoffTime() = backoffMillis
    override fun getRetryAdapterEnabled() = retryAdapter
    override fun isCronetDisabled() = cronetDisabled
    override fun isPinningDisabled() = pinningDisabled
    override fun shouldEnableCURLLogging() = curlLogging
    override fun shouldAddResponseToCurlLogger() = curlResponse
    override fun isInternalBuild() = internalBuild
    /**
     * Both overloads record just the source, so a test sees one entry per login request whichever
     * form the kit used.
     */
    override fun openLogin(context: Context, bundle: Bundle, source: String) { logins += source }
    override fun openLogin(source: String) { logins += source }
    override fun reInitNetworkKit() {}
    override val countryId = 1
    override val locationAccuracy = 10
    override val appVersion = "1.0"
    override fun getPageName(url: HttpUrl) = url.encodedPath
    override fun shouldLogJsonResponse() = true
    /**
     * Kept rather than printed. When this is the communicator NetworkConfigHolder returns, a
     * LifecycleAwarePoller fetch that throws lands here.
     */
    override fun logAndPrintException(throwable: Throwable) { exceptions += throwable }
    override fun getLoginCookieJar() = cookieJar
    override val longitudeForHeaders = 77.5
    override val latitudeForHeaders = 12.9
    override fun parsingFailureDetected(e: Throwable) {}
    override fun tokenRefreshInterceptor(tag: String) = refreshInterceptor
    override fun isDynamicOAuthRenewTokenFlowEnabled() = dynamicRenew
    override val appType = "test"
    override fun onSSLPinningFailure() { pinningFailures.incrementAndGet() }
    override fun getIsCharlesProxyEnabled() = charlesProxy
    override fun logMessage(message: String) {}
    /**
     * Counts authentication failures the kit routes here, such as RenewTokenInterceptor's report
     * when a renewal is due and dynamicRenew is false.
     */
    override fun onNetworkCallAuthenticationFailed() { authFailures.incrementAndGet() }
    override fun shouldUseParsingLogicV2() = parsingV2
    override fun getComponentName() = "tests"
    override fun getCurrentScreenInfo() = "TestScreen"
    override fun shouldValidateVPNFailureError() = validateVpn
    override fun cacheConfig() = cache
    override fun startFirebasePerfTrace(request: Request) {}
    override fun stopFirebasePerfTrace(request: Request, response: Response?) {}
}

/** The app's preferences in tests; a NetworkConfig copies them when it is built. */
class TestPreferences(var serverUrl: String) : NetworkPreferencesInterface {
    /**
     * All switches start off or null, so a test turns on just what it needs before building a
     * NetworkConfig.
     */
    var testBuild = false
    var staging = false
    /**
     * One pair gives both the cookie name (first) and its value (second); null leaves both null.
     */
    var cookie: Pair<String, String>? = null
    var logging = false
    var logLevel = 0
    var pinning = false
    var zephyr = false
    var proto = false
    var protoGson = false
    var withoutExpose = false
    var zdev: Pair<String, String>? = null
    /**
     * Null by default, so getOauthApiBaseUrl gives null unless a test sets it, unlike the other
     * URLs.
     */
    var oauthUrl: String? = null
    var headerMap = HashMap<String, String>()
    /**
     * When a test sets none, the kit sees null lists, not empty ones.
     */
    var interceptorList: List<Interceptor>? = null
    var networkInterceptorList: List<Interceptor>? = null
    var adapterList: List<CallAdapter.Factory>? = null
    var converterList: List<Converter.Factory>? = null
    /**
     * The same AtomicBooleans are returned on every call, so a flag the kit sets stays visible to
     * the test and to later reads.
     */
    val reInitFlag = AtomicBoolean(false)
    val certFlag = AtomicBoolean(false)

    override fun isStagingServerEnabled() = staging
    override fun setStagingServerEnabled(enabled: Boolean) { staging = enabled }
    override fun getCookieName() = cookie?.first
    override fun setStagingServerCookieValue(cookieValue: String) {}
    override fun getCookieValue() = cookie?.second
    override fun setNetworkLogging(enabled: Boolean) { logging = enabled }
    override fun isNetworkLoggingEnabled() = logging
    override fun getNetworkLogLevel() = logLevel
    override fun setNetworkLogLevel(level: Int) { logLevel = level }
    /**
     * Endpoint, server and server without version all return serverUrl, so setAPIEndPoint moves
     * them together.
     */
    override fun getAPIEndPoint() = serverUrl
    override fun setAPIEndPoint(endPoint: String) { serverUrl = endPoint }
    override fun isTestBuild() = testBuild
    override fun getGuestAccessToken(): String? = null
    override fun setGuestAccessToken(access_token: String?) {}
    override fun getApiKey() = "api-key"
    override fun getClientId() = "client-id"
    override fun getSource() = "android-tests"
    override fun getAppVersion() = 42
    override fun setAppVersion(versionCode: Int) {}
    override fun setBetaAppVersion(versionCode: Int) {}
    override fun getBetaAppVersion() = 0
    override fun getServer() = serverUrl
    override fun getVersionString() = "4.2"
    override fun getZDEVAuth() = zdev
    override fun setZDEVAuth(authData: Pair<String, String>?) { zdev = authData }
    override fun getServerWithoutVersion() = serverUrl
    override fun isBetaVariant() = false
    override fun getOauthApiBaseUrl() = oauthUrl
    override fun getSSLPinningState() = pinning
    override fun setSSLPinningState(state: Boolean) { pinning = state }
    override fun getHeaders() = headerMap
    override fun getInterceptors() = interceptorList
    override fun getNetworkInterceptors() = networkInterceptorList
    override fun getCallTimeOut() = 10L
    override fun getConnectionTimeOut() = 10L
    override fun getReadTimeOut() = 10L
    override fun getWriteTimeOut() = 10L
    override fun setBetaEnabled(state: Boolean?) {}
    override fun isBetaEnabled() = false
    override fun getAdapters() = adapterList
    override fun getConverterFactory() = converterList
    override fun getAuthenticator() = null
    override fun getZephyrEnabledState() = zephyr
    override fun setZephyrEnabledState(state: Boolean) { zephyr = state }
    override fun getHasReInitClientHappenedBefore() = reInitFlag
    override fun getHasProcessedCertResponse() = certFlag
    override fun shouldIncludeFieldsWithoutExposeAnnotation() = withoutExpose
    override fun shouldEnableLongOrDoubleObjectToNumberStrategy() = false
    override fun isProtoEnabled() = proto
    override fun shouldUseProtoGsonConverter() = protoGson
}

object TestKit {
    /**
     * Counts across the whole run, giving tag1, tag2 and so on in call order.
     */
    private val tagCount = AtomicInteger()

    /** The kit's maps live for the whole run, so each test initialises a tag of its own. */
    fun newTag(): String = "tag${tagCount.incrementAndGet()}"

    /**
     * Read afresh on each access, so it is the application of the test now running.
     */
    val context: Context
        get() = RuntimeEnvironment.getApplication()

    /** Initialises a new tag without pinning, as an app does, and returns it. */
    fun initTag(
        prefs: TestPreferences,
        communicator: TestCommunicator = TestCommunicator(),
    ): String {
        // Done on every call, before the kit is initialised.
        BasePreferencesManager.Initialize(context)
        // Clearing first means sent() later sees events from this test's tag onward.
        Jumbo.sent.clear()
        val tag = newTag()
        // Every tag made here goes through the without-pinning entry point.
        NetworkKitInitializer.initializeAppWithoutPinning(context, NetworkConfig(prefs), communicator, tag)
        return tag
    }

    /**
     * Runs block while the device trusts only certificates, through the JVM's default trust store
     * (clients built in block take it up).
     */
    fun <T> withDeviceTrust(vararg certificates: X509Certificate, block: () -> T): T {
        val store = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            // Aliases run cert0, cert1 and so on; with no certificates the store is empty and
            // trusts nothing.
            certificates.forEachIndexed { index, certificate -> setCertificateEntry("cert$index", certificate) }
            store.outputStream().use { store(it, "pw".toCharArray()) }
        }
        val keys = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        // Prior values, with null for a property that was unset.
        val saved = keys.map { System.getProperty(it) }
        keys.zip(listOf(store.path, "pw", "PKCS12")).forEach { (key, value) -> System.setProperty(key, value) }
        try {
            return block()
        } finally {
            // An unset property is cleared rather than set, since System.setProperty throws on a
            // null value. The temp store is deleted even when block throws.
            keys.zip(saved).forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
            store.delete()
        }
    }

    /** The tables that the analytics stand-in recorded under a name (a JEvent's ename counts). */
    fun sent(name: String): List<Table> =
        Jumbo.sent.map { it.table }.filter { it.name == name || it.fields["ename"] == name }
}

/** Runs the main looper's due tasks until [done] holds, waiting for OkHttp's threads between. */
fun idleUntil(done: () -> Boolean) {
    // A ten-second limit from the first call.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs tasks posted to the main looper, such as a LiveDataCallAdapter postValue, so their
        // results become visible to done.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // done is checked before the deadline, so a condition met on the last pass still succeeds.
        // Past the deadline, check throws IllegalStateException with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        // The pause gives OkHttp's threads time to finish work that may post more tasks.
        Thread.sleep(10)
    }
}
