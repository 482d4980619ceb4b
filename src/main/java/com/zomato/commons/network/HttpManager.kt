/*
 * Builds OkHttp clients for each tag and caches them in three tag-keyed maps: pinning, non-pinning
 * and third-party. initialiseOkHttpClients(tag) builds one base client from the tag's timeouts,
 * logging, cookies and network interceptors, then adds the common interceptor chain, which ends
 * with a Cronet or certificate-pinning interceptor. It then derives the pinning client from that
 * base by adding a metrics event listener and a disk cache. execute, simpleExecute and the
 * get*Client accessors only read the maps, so the tag must be initialised first. A per-tag
 * preference flag picks the pinning or non-pinning client, and MetricListener fills callMetrics
 * per URL, which getCallMetrics then consumes. initialiseCommunicator, initZephyrSSLData and
 * initCharlesProxyData are read while clients are built, so they must be set before
 * initialiseOkHttpClients.
 */
package com.zomato.commons.network

import android.os.Build
import com.google.net.cronet.okhttptransport.RedirectStrategy
import com.google.net.cronet.okhttptransport.a
import com.google.net.cronet.okhttptransport.d
import com.google.net.cronet.okhttptransport.f
import com.google.net.cronet.okhttptransport.g
import com.google.net.cronet.okhttptransport.h
import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.AppDebugEventsTracking
import com.library.zomato.jumbo2.tables.JEvent
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.events.NetworkAppDebugEventsName
import com.zomato.commons.helpers.BasePreferencesManager
import com.zomato.commons.helpers.getSafely
import com.zomato.commons.logging.ZLogger
import com.zomato.commons.network.certificatePinning.PinningConstants
import com.zomato.commons.network.certificatePinning.PinningHelper
import com.zomato.commons.network.cronet.CronetEngineProvider
import com.zomato.commons.network.cronet.addMetrics
import com.zomato.commons.network.interceptors.BrotliInterceptor
import com.zomato.commons.network.interceptors.CurlLoggerInterceptor
import com.zomato.commons.network.interceptors.HeadersInterceptor
import com.zomato.commons.network.interceptors.PinningInterceptor
import com.zomato.commons.network.interceptors.RenewTokenInterceptor
import com.zomato.commons.network.interceptors.RetryInterceptor
import com.zomato.commons.network.metrics.interceptors.NetworkEventFirstInterceptor
import com.zomato.commons.network.metrics.interceptors.NetworkEventLastInterceptor
import com.zomato.commons.network.models.CallMetric
import com.zomato.commons.network.retrofit.CharlesProxyData
import com.zomato.commons.network.retrofit.NetworkInspector
import com.zomato.commons.network.retrofit.RetrofitHelper
import com.zomato.commons.network.retrofit.charlesProxy
import com.zomato.commons.network.utils.HttpManagerConsts
import com.zomato.commons.perftrack.FirebasePerfLogging
import com.zomato.commons.perftrack.FirebasePerfOkHttpInterceptor
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Cache
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.chromium.net.CronetEngine

object HttpManager {

    var useZomatoClient = true
    /**
     * One shared instance goes into every client that enables logging, so the level set for the
     * most recently built client applies to all of them.
     */
    val loggingInterceptor = HttpLoggingInterceptor()

    // Lazy client maps for initialization
    val pinningClientMapLazy: Lazy<MutableMap<String, OkHttpClient>> = lazy { createPinningClientMap() }
    /**
     * Each lazy creates its map on first access, and whether that map is a HashMap or a
     * ConcurrentHashMap depends on useNormalHashMap.
     */
    val nonPinningClientMapLazy: Lazy<MutableMap<String, OkHttpClient>> = lazy { createNonPinningClientMap() }
    val thirdPartyClientMapLazy: Lazy<MutableMap<String, OkHttpClient>> = lazy { createThirdPartyClientMap() }
    /**
     * Read by isCharlesProxyActive, by each FirebasePerf interceptor and logging object, and by
     * getLoginCookieJar, so it should be set before any client is built.
     */
    var networkCommunicator: NetworkCommunicator? = null
    /**
     * Applied to a builder only when zephyr is enabled for that tag and this value is non-null.
     */
    var zephyrSSLData: ZephyrSSLData? = null
    var charlesProxyData: CharlesProxyData? = null
    /**
     * Keyed by the request URL string, written through MetricListener factories and drained by
     * getCallMetrics; 50 is only the initial capacity.
     */
    val callMetrics = ConcurrentHashMap<String, CallMetric>(50)
    // Every Cronet interceptor shares these pools: four fixed threads for requests and a cached
    // pool for response bodies.
    private val cronetExecutorService: ExecutorService = Executors.newFixedThreadPool(4)
    private val cronetBodyExecutorService: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Holds the last tag passed to initialiseOkHttpClients, and FirebasePerfLogging for Cronet
     * engines is created only once this is non-null.
     */
    var initTag: String? = null
    // Use plain HashMaps instead of ConcurrentHashMaps for the client maps when requested.
    private val useNormalHashMap =
        NetworkConfigHolder.networkCommunicator?.shouldFallbackToNormalHashMap() ?: false

    /**
     * For synchronous network request execution.
     */
    @JvmStatic
    fun execute(request: Request, tag: String): Response? {
        // Starts as the caller's request and is replaced by a copy that carries an Authorization
        // header only on test builds whose URL contains "zdev" and for which an auth value exists.
        var originalRequest = request
        if (NetworkConfigHolder.isTestBuild(tag) && originalRequest.url.toString().contains("zdev")) {
            NetworkConfigHolder.getZDEVAuth(tag)?.let {
                originalRequest = originalRequest.newBuilder().addHeader(HttpManagerConsts.AUTHORIZATION, it).build()
            }
        }
        // The tag's stored SSL flag, which defaults to true, decides whether the pinning or
        // non-pinning client runs the call; either map lookup throws NullPointerException if the
        // tag was never initialised.
        return if (getTagSpecificSharedPrefSSLState(tag)) {
            try {
                stringPinningClientHashMap[tag]!!.newCall(originalRequest).execute()
            } catch (e: Exception) {
                // Only an SSLException resets the certificates and rebuilds this tag's clients
                // before one more call on the rebuilt pinning client, whose response is returned.
                // Any other failure, or a failed retry, logs the first failure and returns null.
                if (e is SSLException) {
                    /*
                     * if there is an ssl exception then we make a call
                     * to reset the ssl certificates and the client hashmaps
                     * */
                    PinningHelper.forceCallCertApis(tag, originalRequest.url.host)
                    // The clients are rebuilt after the certificate APIs are forced, so the retry
                    // below picks up the new pinning client through getPinningClient rather than
                    // the stale map entry.
                    RetrofitHelper.reInitClients(tag)
                    //we make new client after the reinitialization
                    runCatching { getPinningClient(tag).newCall(originalRequest).execute() }.onSuccess { return it }
                }
                // Reached for a non-SSL failure or when the retry also throws; the logged
                // exception is always the first one.
                NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
                null
            }
        } else {
            // On this branch exceptions are not caught and propagate to the caller.
            stringNonPinningClientHashMap[tag]!!.newCall(originalRequest).execute()
        }
    }


    /**
     * Executes the request on the tag's non-pinning client.
     */

    @JvmStatic
    fun simpleExecute(request: Request?, tag: String): Response? {
        // A null request returns null without touching the client map; otherwise the tag must
        // already be initialised or the map lookup throws.
        return if (request != null) {
            stringNonPinningClientHashMap[tag]!!.newCall(request).execute()
        } else {
            null
        }
    }

    /**
     * All three factories are identical, so the three maps always share the same type.
     */
    private fun createPinningClientMap(): MutableMap<String, OkHttpClient> =
        if (useNormalHashMap) HashMap<String, OkHttpClient>() else ConcurrentHashMap<String, OkHttpClient>()

    private fun createNonPinningClientMap(): MutableMap<String, OkHttpClient> =
        if (useNormalHashMap) HashMap<String, OkHttpClient>() else ConcurrentHashMap<String, OkHttpClient>()

    private fun createThirdPartyClientMap(): MutableMap<String, OkHttpClient> =
        if (useNormalHashMap) HashMap<String, OkHttpClient>() else ConcurrentHashMap<String, OkHttpClient>()

    /**
     * True only when the communicator enables the proxy, SSL pinning is off for the tag and the
     * build is internal; a null communicator makes it false.
     */
    private fun isCharlesProxyActive(tag: String): Boolean =
        networkCommunicator?.getIsCharlesProxyEnabled() == true &&
                !NetworkConfigHolder.getSSLPinningState(tag) && NetworkConfigHolder.isInternalBuild()


    /**
     * Adds a 10 MiB (10 × 1024 × 1024 bytes) response cache in the app cache directory; if
     * anything throws, the error is logged and the builder is left without a cache.
     */
    private fun addHttpCache(builder: OkHttpClient.Builder) {
        try {
            val cacheDir = NetworkKitInitializer.applicationContext.cacheDir
            if (cacheDir != null) {
                val name = "ConsumerHttpResponseCache"
                val file = File(cacheDir, name)
                builder.cache(Cache(file, 10L * 1024 * 1024))
            }
        } catch (e: Exception) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
        }
    }

    private fun addLoggingInterceptor(tag: String, builder: OkHttpClient.Builder) {
        // A level outside 0 to 3 leaves the shared interceptor's previous level unchanged, but the
        // interceptor is still added.
        if (NetworkConfigHolder.getIsNetworkLoggingEnabled(tag)) {
            when (NetworkConfigHolder.getNetworkLogLevel(tag)) {
                0 -> loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

                1 -> loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC

                2 -> loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS

                3 -> loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            }
            builder.addInterceptor(loggingInterceptor)
        }
    }

    private fun addCronetOrPinningInterceptors(
        builder: OkHttpClient.Builder,
        tag: String,
        skipPinning: Boolean,
    ) {
        /*
        * Nothing is added while zephyr or the charles proxy is active. Otherwise a cronet interceptor is
        * used when an engine is available, else pinning falls back to the interceptor-based one.
        * */
        if (NetworkConfigHolder.getZephyrEnabledState(tag) || isCharlesProxyActive(tag)) return
        // Null until initialiseOkHttpClients has run once, in which case the engine gets no
        // metrics logging.
        val logging: FirebasePerfLogging? =
            if (initTag != null) FirebasePerfLogging(initTag!!, networkCommunicator) else null
        var engine: CronetEngine? = null
        // skipPinning is true only for third-party clients, so they never take the pinning engine.
        if (getTagSpecificSharedPrefSSLState(tag) && isCronetEnabledFirebase() && !skipPinning) {
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "taking pinning engine")
            // If the Cronet pinner cannot be set up, engine stays null, and because pinning is
            // still wanted, control reaches the interceptor-based pinning fallback below.
            if (PinningHelper.addCertificatePinnerCronet(tag)) {
                engine = CronetEngineProvider.getInstance(tag).cronetEngine
            }
        } else {
            // Taken when pinning is off for the tag or skipped; on API levels below 23, or when
            // Cronet is disabled, no engine is chosen and nothing is added here.
            if (isCronetEnabledFirebase()) {
                engine = CronetEngineProvider.getInstance(tag).cronetEngineNonPinning
            }
        }
        if (engine != null) {
            engine.addMetrics(logging)
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "adding cronet interceptor")
            val transport: g = a.b(engine)
            // A null redirect strategy is replaced by RedirectStrategy.defaultStrategy() before
            // transport.b is passed into the interceptor below.
            if (transport.b == null) {
                transport.b = RedirectStrategy.defaultStrategy()
            }
            builder.addInterceptor(
                a(
                    f(
                        transport.a,
                        cronetExecutorService,
                        d(d.a(), d.b(cronetBodyExecutorService)),
                        h(),
                        transport.b,
                    ),
                    logging,
                    tag
                )
            )
            // Once a Cronet interceptor is added, interceptor-based pinning is not added as well.
            return
        }
        // Fallback to non-cronet, interceptor pinning.
        if (!skipPinning && getTagSpecificSharedPrefSSLState(tag)) {
            PinningHelper.addCertificatePinner(builder, tag)
            builder.addInterceptor(PinningInterceptor(tag))
        }
    }

    private fun getClientOrThrow(isPinning: Boolean, tag: String): OkHttpClient {
        // Check if reinit is in progress.
        if (PinningHelper.reinitInProgress.get()) {
            Thread.sleep(200)
            PinningHelper.reinitInProgress.set(false)
        }

        // Throws TagInitializeException when the requested map has no entry for the tag, naming
        // the tag and the kind of client.
        return if (isPinning && stringPinningClientHashMap.containsKey(tag)) {
            stringPinningClientHashMap[tag]!!
        } else if (!isPinning && stringNonPinningClientHashMap.containsKey(tag)) {
            stringNonPinningClientHashMap[tag]!!
        } else {
            throw RetrofitHelper.TagInitializeException(
                "$tag has not been initialized for creating ${if (isPinning) "Pinning" else "Non-Pinning"} Client"
            )
        }
    }

    // Accessors for the lazy-initialized maps
    val stringPinningClientHashMap: MutableMap<String, OkHttpClient>
        get() = pinningClientMapLazy.value

    val stringNonPinningClientHashMap: MutableMap<String, OkHttpClient>
        get() = nonPinningClientMapLazy.value

    val stringThirdPartyClientHashMap: MutableMap<String, OkHttpClient>
        get() = thirdPartyClientMapLazy.value

    /**
     * HttpManagerUtils receives the same communicator, so both objects observe the same instance.
     */
    fun initialiseCommunicator(communicator: NetworkCommunicator?) {
        networkCommunicator = communicator
        HttpManagerUtils.initialize(networkCommunicator)
    }

    /**
     * Calling this again for a tag replaces its pinning and non-pinning clients, but an existing
     * third-party client is kept.
     */
    fun initialiseOkHttpClients(tag: String) {
        val clients = mutableListOf<OkHttpClient>()
        initTag = tag
        val builder = OkHttpClient.Builder()
            .apply { fastFallback(NetworkConfigHolder.networkCommunicator?.shouldEnableHappyEyeBalls() ?: false) }
            .apply { callTimeout(NetworkConfigHolder.getCallTimeOut(tag).toLong(), TimeUnit.SECONDS) }
            .apply {
                connectTimeout(
                    NetworkConfigHolder.getConnectTimeOut(tag).toLong(),
                    TimeUnit.SECONDS
                )
            }
            .apply { readTimeout(NetworkConfigHolder.getReadTimeOut(tag).toLong(), TimeUnit.SECONDS) }
            .apply { writeTimeout(NetworkConfigHolder.getWriteTimeOut(tag).toLong(), TimeUnit.SECONDS) }
            .apply {
                // An authenticator is set only when the tag configures one; otherwise the OkHttp
                // default stays in place.
                val authenticator = NetworkConfigHolder.getAuthenticator(tag)
                if (authenticator != null) {
                    authenticator(authenticator)
                }
            }
        addLoggingInterceptor(tag, builder)
        // ResponseInterceptor is added only while ZLogger logging is enabled.
        if (ZLogger.LOG_ENABLED) builder.addInterceptor(ResponseInterceptor)

        // Staging server requests carry the configured cookie
        if (NetworkConfigHolder.isStagingServerEnabled(tag)) run {
            val cookieValue = NetworkConfigHolder.getCookieValue(tag)
            // The cookie name is looked up only when a value exists, and a missing name or value
            // means no cookie is ever sent.
            val cookieName = if (cookieValue != null) NetworkConfigHolder.getCookieName(tag) else null
            val cookie: Cookie?
            if (cookieValue == null || cookieName == null) {
                cookie = null
            } else {
                // The cookie is bound to one fixed domain with path "/".
                cookie = Cookie.Builder().domain("app.example")
                    .path("/")
                    .value(cookieValue)
                    .name(cookieName)
                    .build()
            }
            builder.cookieJar(object : CookieJar {
                private val cookieStore = HashMap<HttpUrl, List<Cookie>>()
                override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                    mutableListOf<Cookie>().apply { if (cookie != null) add(cookie) }
                        .run { cookieStore.put(url, this) }
                }

                // Every request gets the same single configured cookie, whatever the URL and
                // whatever earlier responses set, or an empty list when none is configured.
                override fun loadForRequest(url: HttpUrl): List<Cookie> {
                    return mutableListOf<Cookie>().apply { if (cookie != null) add(cookie) }
                }
            })
        }

        if (NetworkConfigHolder.getZephyrEnabledState(tag)) {
            if (zephyrSSLData != null) {
                ZephyrHelper.setSSLSocketFactory(builder, zephyrSSLData!!)
            }
        }
        // Shares the object's monitor with the @Synchronized addCommonInterceptors, so two threads
        // cannot add interceptors in these sections at the same time.
        synchronized(this) {
            builder.addNetworkInterceptor(
                FirebasePerfOkHttpInterceptor(
                    tag,
                    networkCommunicator
                )
            )

            // An empty list is turned into null so the loop is skipped, and indices for which
            // getSafely returns null are skipped as well.
            NetworkConfigHolder.getNetworkInterceptors(tag)
                ?.ifEmpty { null }
                ?.let { networkInterceptors ->
                    for (index in 0 until networkInterceptors.size) {
                        val interceptor = networkInterceptors.getSafely(index)
                        interceptor?.let { builder.addNetworkInterceptor(it) }
                    }
                }
        }
        // The common application interceptors are added after the network interceptors; in OkHttp,
        // application interceptors run before network ones regardless of when they are added.
        addCommonInterceptors(builder, tag)

        // Route through the charles proxy when it is active.
        val proxyData = charlesProxyData
        // The proxy is applied only when it is active and its data has been provided through
        // initCharlesProxyData.
        if (isCharlesProxyActive(tag) && proxyData != null) {
            builder.charlesProxy(proxyData)
        }
        val nonPinningClient = builder.build()
        // newBuilder starts from every interceptor, timeout and proxy already set on
        // nonPinningClient, so both clients share the same interceptor chain.
        val pinningClientBuilder = nonPinningClient.newBuilder()
        // Under the active proxy, only the pinning client drops the proxy, while the non-pinning
        // client keeps routing through it.
        if (isCharlesProxyActive(tag)) {
            pinningClientBuilder.proxy(null)
        }
        // Only the pinning client reports per-call metrics into callMetrics and uses the disk
        // cache.
        pinningClientBuilder.eventListenerFactory(MetricListener.getFactory(callMetrics))
        addHttpCache(pinningClientBuilder)
        // The pinning client is added first, so clients[0] is pinning and clients[1] is
        // non-pinning; swapping these adds would swap the map entries.
        clients.add(pinningClientBuilder.build())
        clients.add(nonPinningClient)

        // The client built from pinningClientBuilder (with the metric listener, the HTTP cache
        // and, under the charles proxy, no proxy) goes into the pinning map. The first-built
        // client, without those, goes into the non-pinning map.
        stringPinningClientHashMap[tag] = clients[0]
        stringNonPinningClientHashMap[tag] = clients[1]

        // Built only on the first initialisation of a tag, so later re-initialisations keep the
        // earlier third-party client.
        if (!stringThirdPartyClientHashMap.containsKey(tag)) {
            stringThirdPartyClientHashMap.put(tag, createThirdPartyOkHttpClient(tag))
        }
    }

    fun initZephyrSSLData(sslData: ZephyrSSLData?) {
        zephyrSSLData = sslData
    }

    fun initCharlesProxyData(proxyData: CharlesProxyData?) {
        charlesProxyData = proxyData
    }

    /**
     * Returns a new client on each call without storing it, and it gets no Cronet or pinning
     * interceptor, no metrics listener and no disk cache.
     */
    fun createOAuthClient(tag: String): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .build()
            .newBuilder()
            .apply {
                fastFallback(NetworkConfigHolder.networkCommunicator?.shouldEnableHappyEyeBalls() ?: false)
            }
            .apply { callTimeout(NetworkConfigHolder.getCallTimeOut(tag).toLong(), TimeUnit.SECONDS) }
            .apply {
                connectTimeout(
                    NetworkConfigHolder.getConnectTimeOut(tag).toLong(),
                    TimeUnit.SECONDS
                )
            }
            .apply { readTimeout(NetworkConfigHolder.getReadTimeOut(tag).toLong(), TimeUnit.SECONDS) }
            .apply { writeTimeout(NetworkConfigHolder.getWriteTimeOut(tag).toLong(), TimeUnit.SECONDS) }
        addLoggingInterceptor(tag, builder)
        // A login cookie jar is set only when the communicator supplies one.
        getLoginCookieJar()?.let { builder.cookieJar(it) }
        if (ZLogger.LOG_ENABLED) builder.addInterceptor(ResponseInterceptor)
        if (NetworkConfigHolder.getZephyrEnabledState(tag)) {
            if (zephyrSSLData != null) {
                ZephyrHelper.setSSLSocketFactory(builder, zephyrSSLData!!)
            }
        }

        builder.addNetworkInterceptor(FirebasePerfOkHttpInterceptor(tag, networkCommunicator))

        val proxyData: CharlesProxyData? = charlesProxyData
        if (isCharlesProxyActive(tag) && proxyData != null) builder.charlesProxy(proxyData)
        if (isCharlesProxyActive(tag)) builder.proxy(null)

        NetworkInspector.setupFlipper(builder)
        builder.addInterceptor(HeadersInterceptor(tag))

        // An API_CURL debug event is sent each time a client is built with cURL logging enabled.
        if (NetworkConfigHolder.shouldEnableCURLLogging()) {
            AppDebugEventsTracking.builder
                .setEventName(NetworkAppDebugEventsName.API_CURL)
                .setMetaData(mapOf(("var1" to "CURL_LOGGIN_ENABLED")))
                .sendToJumbo()
            builder.addInterceptor(CurlLoggerInterceptor(tag))
        }
        // The tag's extra interceptors go after the headers interceptor, and a null or empty list
        // adds nothing.
        NetworkConfigHolder.getInterceptors(tag).let {
            if (it.isNullOrEmpty()) it else {
                for (interceptor in it) {
                    builder.addInterceptor(interceptor)
                }
            }
        }
        //add brotli interceptor for encoding.
        builder.addInterceptor(BrotliInterceptor())
        // The retry interceptor is added last, so it wraps only the interceptors added after it.
        if (NetworkConfigHolder.retryEnabled) {
            builder.addInterceptor(
                RetryInterceptor(NetworkConfigHolder.getMaxRetryCount(), NetworkConfigHolder.getBaseRetryBackoffTime())
            )
        }
        return builder.build()
    }

    /**
     * Clients for calls to third party resources.
     */
    fun createThirdPartyOkHttpClient(
        tag: String,
        extraInterceptors: List<Interceptor>? = null,
    ): OkHttpClient {
        // Uses the same timeouts as the tag's main clients, but adds no headers, token-renewal or
        // tag-specific interceptors.
        val builder = OkHttpClient.Builder()
            .apply { fastFallback(NetworkConfigHolder.networkCommunicator?.shouldEnableHappyEyeBalls() ?: false) }
            .apply { callTimeout(NetworkConfigHolder.getCallTimeOut(tag).toLong(), TimeUnit.SECONDS) }
            .apply {
                connectTimeout(
                    NetworkConfigHolder.getConnectTimeOut(tag).toLong(),
                    TimeUnit.SECONDS
                )
            }
            .apply { readTimeout(NetworkConfigHolder.getReadTimeOut(tag).toLong(), TimeUnit.SECONDS) }
            .apply { writeTimeout(NetworkConfigHolder.getWriteTimeOut(tag).toLong(), TimeUnit.SECONDS) }
        addLoggingInterceptor(tag, builder)
        if (ZLogger.LOG_ENABLED) {
            builder.addInterceptor(ResponseInterceptor)
        }
        builder.addNetworkInterceptor(FirebasePerfOkHttpInterceptor(tag, networkCommunicator))
        builder.addInterceptor(BrotliInterceptor())
        if (NetworkConfigHolder.retryEnabled) {
            builder.addInterceptor(
                RetryInterceptor(NetworkConfigHolder.getMaxRetryCount(), NetworkConfigHolder.getBaseRetryBackoffTime())
            )
        }
        // Caller-supplied interceptors are added after retry and before any Cronet interceptor.
        extraInterceptors?.forEach {
            builder.addInterceptor(it)
        }
        // Passing true limits this client to the non-pinning Cronet engine, or no Cronet at all,
        // and never adds certificate pinning.
        addCronetOrPinningInterceptors(builder, tag, true)
        builder.eventListenerFactory(MetricListener.getFactory(callMetrics))
        addHttpCache(builder)
        return builder.build()
    }

    /**
     * Build.VERSION_CODES.M is API 23; a null communicator counts as not disabled, so Cronet stays
     * enabled.
     */
    fun isCronetEnabledFirebase(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                NetworkConfigHolder.networkCommunicator?.isCronetDisabled() != true
    }

    /**
     * A missing tag first sends a TagInitializeException event that carries the configured clients
     * as JSON, then defers to getClientOrThrow, which throws if the tag is still missing.
     */
    fun getPinningClient(tag: String): OkHttpClient {
        if (stringPinningClientHashMap.containsKey(tag)) {
            return stringPinningClientHashMap[tag]!!
        }
        Jumbo.sendToJumbo(
            JEvent.newBuilder()
                .withEname("TagInitializeException")
                .withVar1(BaseGsonParser.convertObjectToJsonString(NetworkConfigHolder.getClients(), tag))
                .build()
        )
        return getClientOrThrow(true, tag)
    }

    /**
     * Same lookup and event as getPinningClient, but for the non-pinning map.
     */
    fun getNonPinningClient(tag: String): OkHttpClient {
        if (stringNonPinningClientHashMap.containsKey(tag)) {
            return stringNonPinningClientHashMap[tag]!!
        }
        Jumbo.sendToJumbo(
            JEvent.newBuilder()
                .withEname("TagInitializeException")
                .withVar1(BaseGsonParser.convertObjectToJsonString(NetworkConfigHolder.getClients(), tag))
                .build()
        )
        return getClientOrThrow(false, tag)
    }

    /**
     * Unlike the other two getters, this one throws directly after sending the event.
     */
    fun getThirdPartyClient(tag: String): OkHttpClient {
        if (stringThirdPartyClientHashMap.containsKey(tag)) {
            return stringThirdPartyClientHashMap[tag]!!
        }
        Jumbo.sendToJumbo(
            JEvent.newBuilder()
                .withEname("TagInitializeException")
                .withVar1(BaseGsonParser.convertObjectToJsonString(NetworkConfigHolder.getClients(), tag))
                .build()
        )
        throw RetrofitHelper.TagInitializeException("$tag has not been initialized for creating Third Party Client")
    }

    /**
     * The entry is removed after reading, so a second call for the same URL returns null until a
     * new metric is recorded; concurrent calls for one URL share the same key.
     */
    fun getCallMetrics(req: Request): CallMetric? {
        val metrics = callMetrics[req.url.toString()]
        callMetrics.remove(req.url.toString())
        return metrics
    }

    fun getLoginCookieJar(): CookieJar? = networkCommunicator?.getLoginCookieJar()

    /**
     * The key is PINNING_TAG_ENABLED followed by the tag, and the default is true, so pinning is
     * on for any tag that has never been stored.
     */
    fun getTagSpecificSharedPrefSSLState(tag: String): Boolean =
        BasePreferencesManager.getBoolean("${BasePreferencesManager.PINNING_TAG_ENABLED}$tag", true)

    /**
     * The new state is used by builders and execute calls made after this, since clients already
     * built keep their interceptors.
     */
    fun setTagSpecificSharedPrefSSLState(tag: String, state: Boolean) {
        BasePreferencesManager.putBoolean("${BasePreferencesManager.PINNING_TAG_ENABLED}$tag", state)
    }


    @Synchronized
    private fun addCommonInterceptors(builder: OkHttpClient.Builder, tag: String) {
        // Added first, so it runs before every other application interceptor in this chain.
        builder.addInterceptor(NetworkEventFirstInterceptor())
        builder.addInterceptor(RenewTokenInterceptor())

        // A null token-refresh interceptor is skipped, and a non-null one runs after
        // RenewTokenInterceptor.
        NetworkConfigHolder.getTokenRefreshInterceptor(tag)
            .also { interceptor -> if (interceptor != null) builder.addInterceptor(interceptor) }
        builder.addInterceptor(HeadersInterceptor(tag))
        NetworkInspector.setupFlipper(builder)
        val interceptors = NetworkConfigHolder.getInterceptors(tag)
        if (!interceptors.isNullOrEmpty()) {
            for (interceptorIndex in interceptors.indices) {
                val interceptor = interceptors[interceptorIndex]
                builder.addInterceptor(interceptor)
            }
        }

        // Like createOAuthClient, this sends an API_CURL debug event for each client built.
        if (NetworkConfigHolder.shouldEnableCURLLogging()) {
            //AppDebugEvent for CURL logging being enabled
            AppDebugEventsTracking.builder
                .setEventName(NetworkAppDebugEventsName.API_CURL)
                .setMetaData(mapOf(("var1" to "CURL_LOGGIN_ENABLED")))
                .sendToJumbo()
            builder.addInterceptor(CurlLoggerInterceptor(tag))
        }
        // Brotli handling is added after the tag and cURL interceptors and before retry.
        builder.addInterceptor(BrotliInterceptor())

        if (NetworkConfigHolder.retryEnabled) {
            builder.addInterceptor(
                RetryInterceptor(
                    NetworkConfigHolder.getMaxRetryCount(),
                    NetworkConfigHolder.getBaseRetryBackoffTime()
                )
            )
        }


        // Added as the last interceptor of the common chain, just before the optional Cronet or
        // pinning interceptor.
        builder.addInterceptor(NetworkEventLastInterceptor())
        // Adds the Cronet or pinning interceptor last among the application interceptors, and the
        // pinning client inherits it because it is derived from the non-pinning client.
        addCronetOrPinningInterceptors(builder, tag, false)
    }
}
