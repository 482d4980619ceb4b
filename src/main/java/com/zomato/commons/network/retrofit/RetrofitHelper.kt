/*
 * Builds, caches and hands out Retrofit instances keyed by a string tag, with separate instances
 * for certificate-pinned, non-pinned, third-party and OAuth traffic. `initialiseTag` asks
 * `HttpManager` for the tag's OkHttp clients, wraps each in a configured Retrofit and stores them
 * in the three lazily created maps. The `create*Service` methods later look up those instances by
 * tag, so a tag must be initialised before any of them is called; if it was not, they send a
 * `TagInitializeException` event and throw. OAuth instances are built on first request instead,
 * under a lock. The reInit methods either patch the certificate pinner inside existing pinned
 * clients or rebuild the pinned and non-pinned instances for every known tag.
 */
package com.zomato.commons.network.retrofit

import android.os.Handler
import android.os.Looper
import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.EventName
import com.library.zomato.jumbo2.tables.JEvent
import com.library.zomato.jumbo2.tables.ReInitClientMechanism
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.logging.ZLogger
import com.zomato.commons.network.BaseGsonParser
import com.zomato.commons.network.HttpManager
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.certificatePinning.PinningConstants
import com.zomato.commons.network.certificatePinning.PinningHelper
import com.zomato.commons.network.interceptors.BrotliInterceptor
import com.zomato.commons.network.interceptors.HeadersInterceptor
import com.zomato.commons.network.metrics.adapters.NetworkEventCallAdapterFactory
import com.zomato.commons.network.metrics.call.NetworkEventCallFactory
import com.zomato.commons.network.utils.AdapterFactoryTypes
import com.zomato.commons.network.utils.FileUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.wire.WireConverterFactory

/**
 * Holds one Retrofit per tag in three maps (pinning, non-pinning, third party), plus a per-tag
 * OAuth cache in oauthRetrofitCache.
 */
object RetrofitHelper {

    /**
     * Retry and network-event call adapters deliver their callbacks through this executor, so
     * those callbacks run on the main thread. It is created on first use, when the first Retrofit
     * is built.
     */
    private val retrofitCallbackExecutor: Executor by lazy {
        getMainThreadExecutor()
    }

    /**
     * Read once, when the object is first initialised, and fixed after that. It decides whether
     * all three tag maps are plain HashMaps or ConcurrentHashMaps. If no communicator is available
     * at that moment, the comparison is false and the concurrent maps are used.
     */
    private val useNormalHashMap =
        NetworkConfigHolder.getNetworkCommunicator()?.shouldFallbackToNormalHashMap() == true

    /**
     * SYNCHRONIZED lazy init means that when several threads touch the map first at the same time,
     * only one map instance is created.
     */
    private val pinningRetrofitMap: MutableMap<String, Retrofit> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createPinningMap()
    }

    private val nonPinningRetrofitMap: MutableMap<String, Retrofit> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createNonPinningMap()
    }

    private val thirdPartyRetrofitMap: MutableMap<String, Retrofit> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createThirdPartyMap()
    }

    /**
     * Always a plain HashMap, whatever `useNormalHashMap` says. In the shown code it is read and
     * written only inside the synchronized `RetrofitOauth2.getClient`.
     */
    private val oauthRetrofitCache: MutableMap<String, Retrofit> = HashMap()

    /**
     * The tag's stored SSL state picks the path. When it is true the pinned instance is used; when
     * it is false the call goes to `createNormalClientService`, which reads the non-pinned map
     * instead.
     */
    @JvmStatic
    fun <S : Any> createRetrofitService(serviceClass: Class<S>, tag: String): S =
        if (HttpManager.getTagSpecificSharedPrefSSLState(tag)) {
            if (!stringPinningRetrofitHashMap.containsKey(tag)) {

                Jumbo.sendToJumbo(
                    JEvent.newBuilder()
                        .withEname("TagInitializeException")
                        .withVar1(
                            BaseGsonParser.convertObjectToJsonString(
                                NetworkConfigHolder.getClients(),
                                tag,
                            ),
                        )
                        .build(),
                )

                // The event is sent before the throw, so a missing tag is recorded even when the
                // caller catches the exception.
                throw TagInitializeException("$tag has not been initialized for creating Retrofit Service")
            }
            stringPinningRetrofitHashMap[tag]!!.create(serviceClass)
        } else {
            createNormalClientService(tag, serviceClass)
        }

    @JvmStatic
    fun clearNetworkCache() {
        // Does nothing when no communicator is set. It also does nothing when there is no cache
        // config or no cache directory.
        val networkCommunicator = NetworkConfigHolder.getNetworkCommunicator() ?: return
        val cacheConfig = networkCommunicator.cacheConfig()
        val cacheDirectory = cacheConfig?.cacheDirectory
        if (cacheConfig != null && cacheDirectory != null) {
            try {
                // A failed delete is logged through the communicator rather than passed to the
                // caller.
                FileUtils.deleteDirectory(cacheDirectory)
            } catch (e: Exception) {
                networkCommunicator.logAndPrintException(e)
            }
        }
    }

    /**
     * Every command is posted to the main looper, so it runs later and in post order, even when
     * `execute` is itself called on the main thread.
     */
    private fun getMainThreadExecutor(): Executor {
        return object : Executor {
            private val mainHandler = Handler(Looper.getMainLooper())

            override fun execute(command: Runnable) {
                mainHandler.post(command)
            }
        }
    }

    /**
     * The three factory functions have the same body. Each lazy map calls its own one, so each map
     * gets its own instance.
     */
    private fun createPinningMap(): MutableMap<String, Retrofit> {
        return if (useNormalHashMap) {
            HashMap<String, Retrofit>()
        } else {
            ConcurrentHashMap<String, Retrofit>()
        }
    }

    private fun createNonPinningMap(): MutableMap<String, Retrofit> {
        return if (useNormalHashMap) {
            HashMap<String, Retrofit>()
        } else {
            ConcurrentHashMap<String, Retrofit>()
        }
    }

    private fun createThirdPartyMap(): MutableMap<String, Retrofit> {
        return if (useNormalHashMap) {
            HashMap<String, Retrofit>()
        } else {
            ConcurrentHashMap<String, Retrofit>()
        }
    }

    /**
     * Retrofit asks converter factories in the order they were added, and the first one that
     * returns a converter wins. Gson is added last because it accepts any type. Call adapters are
     * chosen the same way, so the retry adapter gets first claim and the event adapter handles
     * whatever is left.
     */
    private fun createPinningRetrofit(client: OkHttpClient, tag: String): Retrofit {
        val builder = Retrofit.Builder()
        // When the tag has no API server, `baseUrl` is never set, and Retrofit's `build()` throws
        // `IllegalStateException` because a base URL is required.
        NetworkConfigHolder.getApiServer(tag)?.let(builder::baseUrl)

        // User defined Json Parsers
        NetworkConfigHolder.getConverterFactory(tag)?.forEach(builder::addConverterFactory)

        // Checking if need to add timing logs for json parsing
        if (NetworkConfigHolder.getNetworkCommunicator()?.isParsingTimeLoggingEnabled() == true) {

            builder.addConverterFactory(ParsingTimeLoggerGsonConverterFactory.create(tag))
        }

        // Final Gson Parsers
        builder.addConverterFactory(
            GsonConverterFactory.create(
                BaseGsonParser.getGson(
                    AdapterFactoryTypes.NETWORK,
                    tag,
                ),
            ),
        )

        // Retry Call Adapter
        if (NetworkConfigHolder.getNetworkCommunicator()?.getRetryAdapterEnabled() == true) {
            builder.addCallAdapterFactory(
                OrionCallAdapterFactory(tag, retrofitCallbackExecutor),
            )
        }

        // LiveData Call Adapter
        builder.addCallAdapterFactory(LiveDataCallAdapterFactory(tag))
        NetworkConfigHolder.getAdapters(tag)?.forEach(builder::addCallAdapterFactory)

        // Event Call Adapter
        builder.addCallAdapterFactory(NetworkEventCallAdapterFactory(retrofitCallbackExecutor))
        // The OkHttp client is wrapped in `NetworkEventCallFactory`. `reInitClients` later unwraps
        // it through `callFactory()` to reach the client's certificate pinner.
        builder.callFactory(NetworkEventCallFactory(client))

        return builder.build()
    }

    /**
     * Differs from the pinned build in two ways: `NullOnEmptyConverterFactory` is added first, and
     * a Wire converter replaces Gson when the tag has proto enabled.
     */
    private fun createNonPinningRetrofit(
        client: OkHttpClient,
        tag: String,
    ): Retrofit {
        val builder = Retrofit.Builder()
        NetworkConfigHolder.getApiServer(tag)?.let(builder::baseUrl)

        // Making Converter factories
        builder.addConverterFactory(NullOnEmptyConverterFactory())

        // User defined Json Parsers
        NetworkConfigHolder.getConverterFactory(tag)?.let {
            for (converter in it) {
                builder.addConverterFactory(converter)
            }
        }

        // Checking if need to add timing logs for json parsing
        if (NetworkConfigHolder.getNetworkCommunicator()?.isParsingTimeLoggingEnabled() == true) {
            builder.addConverterFactory(
                ParsingTimeLoggerGsonConverterFactory.create(
                    tag,
                ),
            )
        }

        // Proto or Gson parser

        if (NetworkConfigHolder.isProtoEnabled(tag)) {
            // With proto enabled, Gson is not added at all, so this instance has no Gson fallback
            // after the user-defined converters.
            builder.addConverterFactory(WireConverterFactory.create())
        } else {
            builder.addConverterFactory(
                GsonConverterFactory.create(
                    BaseGsonParser.getGson(
                        AdapterFactoryTypes.NETWORK,
                        tag,
                    ),
                ),
            )
        }

        // Retry Call Adapter
        if (NetworkConfigHolder.getNetworkCommunicator()?.getRetryAdapterEnabled() == true) {
            builder.addCallAdapterFactory(
                OrionCallAdapterFactory(tag, retrofitCallbackExecutor),
            )
        }

        // LiveData Call Adapter
        builder.addCallAdapterFactory(LiveDataCallAdapterFactory(tag))

        // Adding user defined Call Adapters
        NetworkConfigHolder.getAdapters(tag)?.let {
            for (adapter in it) {
                builder.addCallAdapterFactory(adapter)
            }
        }

        // Event Call Adapter
        builder.addCallAdapterFactory(NetworkEventCallAdapterFactory(retrofitCallbackExecutor))
        builder.callFactory(NetworkEventCallFactory(client))

        return builder.build()
    }

    /**
     * Only passes the communicator on to `HttpManager`.
     */
    fun initialiseCommunicator(networkCommunicator: NetworkCommunicator) {
        HttpManager.initialiseCommunicator(networkCommunicator)
    }

    /**
     * Can be called more than once per tag. If the tag already has a pinned or a non-pinned
     * instance, it only logs a message. Otherwise it builds and stores both instances, then adds a
     * third-party instance unless one already exists.
     */
    fun initialiseTag(tag: String) {
        if (stringPinningRetrofitHashMap.containsKey(tag) ||
            stringNonPinningRetrofitHashMap.containsKey(tag)
        ) {
            NetworkConfigHolder.getNetworkCommunicator()?.logMessage("$tag is already initialized")
        } else {
            // The tag's OkHttp clients are set up here, before the pinned and non-pinned clients
            // are fetched on the next lines.
            HttpManager.initialiseOkHttpClients(tag)
            val pinningClient = HttpManager.getPinningClient(tag)
            val nonPinningClient = HttpManager.getNonPinningClient(tag)
            val pinningRetrofit = createPinningRetrofit(pinningClient, tag)
            val nonPinningRetrofit = createNonPinningRetrofit(nonPinningClient, tag)
            stringPinningRetrofitHashMap[tag] = pinningRetrofit
            stringNonPinningRetrofitHashMap[tag] = nonPinningRetrofit

            // Leaves any existing third-party instance for this tag untouched. The pinned and
            // non-pinned entries were already stored above.
            if (stringThirdPartyRetrofitHashMap.containsKey(tag)) return

            val thirdPartyClient = HttpManager.getThirdPartyClient(tag)
            // This instance sets the OkHttp client directly through `client()`. It has no
            // `NetworkEventCallFactory` wrapper and no custom call adapters, so only Retrofit's
            // built-in call adapters apply.
            stringThirdPartyRetrofitHashMap[tag] = Retrofit.Builder()
                .also {
                    NetworkConfigHolder.getApiServer(tag)
                        ?.let(it::baseUrl)
                }
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(
                    GsonConverterFactory.create(
                        BaseGsonParser.getGson(AdapterFactoryTypes.NETWORK, tag),
                    ),
                )
                .client(thirdPartyClient)
                .build()
        }
    }

    /**
     * Each of these getters returns the live map, not a copy, so callers can add or remove tags
     * directly.
     */
    val stringPinningRetrofitHashMap: MutableMap<String, Retrofit>
        get() = pinningRetrofitMap

    val stringNonPinningRetrofitHashMap: MutableMap<String, Retrofit>
        get() = nonPinningRetrofitMap

    val stringThirdPartyRetrofitHashMap: MutableMap<String, Retrofit>
        get() = thirdPartyRetrofitMap

    /**
     * Needs only the non-pinned map. The tag's SSL state is not checked here.
     */
    fun <S : Any> createNormalClientService(tag: String, serviceClass: Class<S>): S =
        if (stringNonPinningRetrofitHashMap.containsKey(tag)) {
            stringNonPinningRetrofitHashMap[tag]!!.create(serviceClass)
        } else {

            Jumbo.sendToJumbo(
                JEvent.newBuilder()
                    .withEname("TagInitializeException")
                    .withVar1(
                        BaseGsonParser.convertObjectToJsonString(
                            NetworkConfigHolder.getClients(),
                            tag,
                        ),
                    )
                    .build(),
            )

            throw TagInitializeException("$tag has not been initialized for creating Normal Client Service")
        }

    fun <S : Any> createThirdPartyClientService(tag: String, serviceClass: Class<S>): S =
        if (stringThirdPartyRetrofitHashMap.containsKey(tag)) {
            stringThirdPartyRetrofitHashMap[tag]!!.create(serviceClass)
        } else {

            Jumbo.sendToJumbo(
                JEvent.newBuilder()
                    .withEname("TagInitializeException")
                    .withVar1(
                        BaseGsonParser.convertObjectToJsonString(
                            NetworkConfigHolder.getClients(),
                            tag,
                        ),
                    )
                    .build(),
            )

            throw TagInitializeException("$tag has not been initialized for creating Third Party Client Service")
        }

    /**
     * Never throws `TagInitializeException`. The OAuth instance is built on demand the first time
     * it is requested for a tag.
     */
    fun <S : Any> createLoginClientService(tag: String, serviceClass: Class<S>): S {
        return RetrofitOauth2.getClient(tag).create(serviceClass)
    }

    object RetrofitOauth2 {

        /**
         * Returns the cached instance for the tag, or builds one and stores it in oauthRetrofitCache.
         */
        @Synchronized
        fun getClient(tag: String): Retrofit {
            val cachedInstance = oauthRetrofitCache[tag]
            return if (cachedInstance != null) {
                cachedInstance
            } else {

                val builder = Retrofit.Builder()
                NetworkConfigHolder.getOauthApiBaseUrl(tag)?.let(builder::baseUrl)

                builder.addConverterFactory(NullOnEmptyConverterFactory())
                builder.addConverterFactory(
                    GsonConverterFactory.create(
                        BaseGsonParser.getGson(
                            AdapterFactoryTypes.NETWORK,
                            tag,
                        ),
                    ),
                )

                if (NetworkConfigHolder.getNetworkCommunicator()?.getRetryAdapterEnabled() == true) {
                    builder.addCallAdapterFactory(
                        OrionCallAdapterFactory(tag, retrofitCallbackExecutor),
                    )
                }

                builder.addCallAdapterFactory(LiveDataCallAdapterFactory(tag))

                if (NetworkConfigHolder.getNetworkCommunicator()?.isNetworkKitIntegrationInAuthEnabled() == true) {
                    builder.client(
                        HttpManager.createOAuthClient(tag),
                    )
                } else {

                    // `Builder().build().newBuilder()` yields a builder with OkHttp's default
                    // settings; nothing is shared with the tag's other clients.
                    val clientBuilder =
                        OkHttpClient.Builder().build().newBuilder()
                    val loginCookieJar = HttpManager.getLoginCookieJar()
                    if (loginCookieJar != null) {
                        clientBuilder.cookieJar(loginCookieJar)
                    }

                    // OkHttp runs application interceptors in the order they were added. User
                    // interceptors therefore see the request before `HeadersInterceptor` and
                    // `BrotliInterceptor` do, and see the response after those two have handled
                    // it.
                    NetworkConfigHolder.getInterceptors(tag)?.takeIf { it.isNotEmpty() }
                        ?.forEach(clientBuilder::addInterceptor)

                    val client = clientBuilder
                        .addInterceptor(HeadersInterceptor(tag))
                        .addInterceptor(BrotliInterceptor())
                        .build()

                    builder.client(client)
                }

                val retrofit = builder.build()
                // Both client branches end up cached here, so later config changes for this tag do
                // not affect an instance that was already built.
                oauthRetrofitCache[tag] = retrofit

                retrofit
            }
        }
    }

    /**
     * For every pinned Retrofit, this reaches the underlying OkHttpClient and uses reflection to
     * overwrite its certificate pinner. The new pinner is built from that client's own trust
     * manager. The `tag` argument is used only in the success metric.
     */
    fun reInitClients(tag: String) {
        ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "inside reInitClients method")
        for (retrofit in stringPinningRetrofitHashMap.values) {
            // Any call factory that is not a `NetworkEventCallFactory` makes `retrofitClient`
            // null, and the safe calls that follow skip every step for it.
            val retrofitClient = (retrofit.callFactory() as? NetworkEventCallFactory)?.client
            // Swap the client's certificate pinner in place via reflection
            val certificatePinnerField =
                retrofitClient?.javaClass?.getDeclaredField(PinningConstants.CERTIFICATE_PINNER)
            certificatePinnerField?.isAccessible = true
            // A client without a trust manager of its own keeps its pinner.
            val x509 = retrofitClient?.x509TrustManager ?: continue
            val certPinner =
                PinningHelper.getCertificatePinnerForReflection(x509)
            certificatePinnerField?.set(retrofitClient, certPinner)
        }
        // Sent once after the loop, however many clients were actually patched.
        Jumbo.sendToJumbo(
            PinningHelper.createSslMetricBuilder(tag, EventName.RE_INIT_CLIENT_SUCCESS)
                .setReInitClientMechanism(
                    ReInitClientMechanism.REFLECTION_INIT,
                )
                .build(),
            null,
        )
    }

    /**
     * Rebuilds the OkHttp clients and the whole pinned Retrofit for every tag already in the map.
     * Each put only replaces the value of an existing key, which is not a structural change, so
     * writing while iterating the keys is allowed for both HashMap and ConcurrentHashMap.
     */
    fun reInitCronetClients(tag: String) {
        for (tagHash in stringPinningRetrofitHashMap.keys) {
            HttpManager.initialiseOkHttpClients(tagHash)
            val client = HttpManager.getPinningClient(tagHash)
            stringPinningRetrofitHashMap[tagHash] = createPinningRetrofit(client, tagHash)
        }
        Jumbo.sendToJumbo(
            PinningHelper.createSslMetricBuilder(
                tag,
                EventName.RE_INIT_CLIENT_SUCCESS,
            )
                .setReInitClientMechanism(
                    ReInitClientMechanism.CRONET_INIT,
                )
                .build(),
            null,
        )
    }

    /**
     * Same rebuild as `reInitCronetClients`, but for the non-pinned instances, and no metric is
     * sent.
     */
    fun reInitNonPinningCronetClients() {
        for (tagHash in stringNonPinningRetrofitHashMap.keys) {
            HttpManager.initialiseOkHttpClients(tagHash)
            val client = HttpManager.getNonPinningClient(tagHash)

            stringNonPinningRetrofitHashMap[tagHash] = createNonPinningRetrofit(client, tagHash)
        }
    }

    /**
     * Returns true only when the tag is present in all three maps. For example, a tag with pinned
     * and non-pinned instances but no third-party instance returns false.
     */
    fun isRetrofitInitialised(tag: String): Boolean {
        return stringNonPinningRetrofitHashMap.containsKey(tag) &&
            stringPinningRetrofitHashMap.containsKey(tag) &&
            stringThirdPartyRetrofitHashMap.containsKey(tag)
    }

    /**
     * An unchecked exception, so the create methods can throw it without Java callers having to
     * declare it.
     */
    class TagInitializeException(message: String) : RuntimeException(message)
}
