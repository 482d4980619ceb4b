/*
 * Builds Cronet engines for a given tag and reports each build outcome as a Jumbo metric. A
 * provider builds its engine without pinning as soon as it is constructed, and builds the pinning
 * engine only when buildPinningCronetEngine is called. Both engines come from the same builder
 * setup: QUIC and Brotli are on, and a disk cache is added when caching is enabled and a cache
 * directory can be created. The companion keeps one provider per tag and turns server pin data
 * into public-key pins. A separate extension sends finished non-CDN requests to perf logging.
 */
package com.zomato.commons.network.cronet

import android.content.Context
import android.util.Base64
import com.google.android.gms.net.CronetProviderInstaller
import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.EventName
import com.library.zomato.jumbo2.tables.NetworkEngineVariant
import com.library.zomato.jumbo2.tables.PinningMechanism
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.NetworkKitInitializer
import com.zomato.commons.network.certificatePinning.PinningConstants
import com.zomato.commons.network.certificatePinning.PinningHelper
import com.zomato.commons.network.certificatePinning.SSLPinningResponse
import com.zomato.commons.network.utils.NetworkUtils
import com.zomato.commons.perftrack.FirebasePerfLogging
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine
import org.chromium.net.ExperimentalCronetEngine
import org.chromium.net.RequestFinishedInfo

class CronetEngineProvider(private val tag: String) {

    /**
     * Stays null until buildPinningCronetEngine succeeds, and each later successful call replaces
     * it.
     */
    var cronetEngine: CronetEngine? = null
    /**
     * Set during init; stays null if that build throws.
     */
    var cronetEngineNonPinning: CronetEngine? = null

    /**
     * Read once at construction and used by createBuilder, while createCacheDirectory reads the
     * cache config again on every call.
     */
    var isCronetCachingEnabled: Boolean = NetworkConfigHolder.networkCommunicator?.cacheConfig()?.isCachingEnabled ?: false

    /**
     * Returns true once the engine is built and false on any Throwable. A null response adds no
     * pins, but the engine is still built and reported as the pinning variant.
     */
    fun buildPinningCronetEngine(
        sslPinningResponse: SSLPinningResponse? = null,
        tag: String,
    ): Boolean {
        try {
            // Each call gets a new cache directory, because storageCount goes up every time a
            // directory is derived.
            val cronetEngineBuilder = createBuilder(
                NetworkKitInitializer.applicationContext,
                createCacheDirectory(PINNING_CACHE_DIR)
            )

            sslPinningResponse?.apply {
                addPinningPins(cronetEngineBuilder, this, tag)
            }
            // The field is assigned only after build() returns, so a failed rebuild keeps any
            // earlier engine.
            cronetEngine = cronetEngineBuilder.build()
            Jumbo.sendToJumbo(
                PinningHelper.createSslMetricBuilder(tag, EventName.BUILDING_CRONET_ENGINE).apply {
                    setEngineBuildFailed(false)
                    setEngineBuildFailedReason(null)
                    setNetworkEngineVariant(NetworkEngineVariant.CRONET_ENGINE_WITH_PINNING)
                    setPinningMechanism(PinningMechanism.CRONET_FLOW)
                }.build(),
                null
            )
            return true
        } catch (e: Throwable) {
            Jumbo.sendToJumbo(
                PinningHelper.createSslMetricBuilder(tag, EventName.BUILDING_CRONET_ENGINE).apply {
                    setEngineBuildFailed(true)
                    setEngineBuildFailedReason(e.message)
                    setNetworkEngineVariant(NetworkEngineVariant.CRONET_ENGINE_WITH_PINNING)
                    setPinningMechanism(PinningMechanism.CRONET_FLOW)
                }.build(),
                null
            )
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
        }
        return false
    }

    init {
        CronetProviderInstaller.installProvider(NetworkKitInitializer.applicationContext)
        try {
            // A build failure is reported and logged but not rethrown, so construction goes on
            // with cronetEngineNonPinning left null.
            cronetEngineNonPinning = createBuilder(
                NetworkKitInitializer.applicationContext,
                createCacheDirectory(NON_PINNING_CACHE_DIR)
            )
                .build()
        } catch (e: Throwable) {
            Jumbo.sendToJumbo(
                PinningHelper.createSslMetricBuilder(tag, EventName.BUILDING_CRONET_ENGINE).apply {
                    setEngineBuildFailed(true)
                    setEngineBuildFailedReason(e.message)
                    setNetworkEngineVariant(NetworkEngineVariant.CRONET_ENGINE_WITHOUT_PINNING)
                    setPinningMechanism(PinningMechanism.CRONET_FLOW)
                }.build(),
                null
            )
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
        }
    }

    /**
     * Disk caching needs both isCronetCachingEnabled and a non-empty storagePath; otherwise the
     * builder has no HTTP cache. The size falls back to DEFAULT_CACHE_SIZE, 10 * 1024 * 1024 =
     * 10485760 bytes, when the config or its size is missing.
     */
    private fun createBuilder(
        context: Context,
        storagePath: String?,
    ): CronetEngine.Builder {
        val builder = CronetEngine.Builder(context)
        if (isCronetCachingEnabled) {
            storagePath?.takeIf { it.isNotEmpty() }?.let {
                builder.setStoragePath(it)
                builder.enableHttpCache(
                    CronetEngine.Builder.HTTP_CACHE_DISK,
                    NetworkConfigHolder.networkCommunicator?.cacheConfig()?.cacheSize ?: DEFAULT_CACHE_SIZE.toLong()
                )
            }
        }
        // QUIC and Brotli are enabled whether or not caching applies.
        builder.enableQuic(true)
        builder.enableBrotli(true)
        return builder
    }

    /**
     * For example, cacheDirectory "/c", dirName "pinning", tag "api" and storageCount moving from
     * 2 to 3 give "/c/pinning_api_3". Returns null when caching is off, there is no directory, or
     * the folder neither exists nor can be created.
     */
    private fun createCacheDirectory(
        dirName: String,
    ): String? {
        val cacheConfig = NetworkConfigHolder.networkCommunicator?.cacheConfig()
        if (cacheConfig?.isCachingEnabled == true) {
            cacheConfig.cacheDirectory?.let {
                // The counter sits in the companion and is shared by every provider, so paths
                // differ even for the same tag and dirName. It is not advanced when caching is
                // off.
                storageCount++
                val cacheDirPath = "${it.absolutePath}/${dirName}_${tag}_$storageCount"
                val folder = File(cacheDirPath)
                return if (folder.exists() || folder.mkdirs()) {
                    cacheDirPath
                } else null
            }
        }
        return null
    }

    companion object {

        @JvmStatic
        var storageCount = 0
        private val providers = ConcurrentHashMap<String, CronetEngineProvider>()

        const val PINNING_CACHE_DIR = "pinning"

        const val NON_PINNING_CACHE_DIR = "non_pinning"

        const val FB_IS_CRONET_DISABLED = "is_cronet_disabled"

        const val DEFAULT_CACHE_SIZE = 10 * 1024 * 1024

        fun getInstance(tag: String): CronetEngineProvider {
            // A miss constructs a provider, which runs init and builds the non-pinning engine
            // before it is stored.
            return providers[tag] ?: CronetEngineProvider(tag).also { providers[tag] = it }
        }

        /**
         * storageCount is not reset here, so providers created afterwards still get new directory
         * suffixes.
         */
        fun clear() = providers.clear()

        /**
         * For each server, the pins are decoded from Base64 and their expiry dates collected.
         * Entries missing a certificate or an expiry are skipped. An expiry that does not parse
         * still lets its certificate in, but adds no date.
         */
        private fun addPinningPins(
            builder: CronetEngine.Builder,
            data: SSLPinningResponse?,
            tag: String,
        ) {
            data?.servers?.forEach {
                val byteArrayCertificates = mutableSetOf<ByteArray>()
                val listDate = ArrayList<Date>()
                try {
                    it.sha256?.forEach { item ->
                        item.certificate?.let { certificate ->
                            item.expiryDate?.let { expiry ->
                                val decodedCertificate: ByteArray = Base64.decode(certificate, Base64.DEFAULT)
                                byteArrayCertificates += decodedCertificate
                                NetworkUtils.getDateObject(expiry, PinningConstants.DATE_FORMAT)?.let {
                                    listDate += it
                                }
                            }
                        }
                    }
                    // With expiries A and B where B is later, B becomes the expiry for all of that
                    // domain's pins. If no date parsed, the domain gets no pins, and the success
                    // metric below is still sent.
                    listDate.latestExpiry()?.let { expiry ->
                        builder.addPublicKeyPins(
                            it.domain,
                            byteArrayCertificates,
                            it.allowAllSubdomains ?: false,
                            expiry,
                        )
                    }
                    Jumbo.sendToJumbo(
                        PinningHelper.createSslMetricBuilder(tag, EventName.PINNING_SUCCESS).apply {
                            setNetworkEngineVariant(NetworkEngineVariant.CRONET_ENGINE_WITH_PINNING)
                            setPinningMechanism(PinningMechanism.CRONET_FLOW)
                        }.build(),
                        null
                    )
                } catch (e: Throwable) {
                    // A failure here affects only this server. Pins already added for earlier
                    // servers stay on the builder, and the loop goes on.
                    Jumbo.sendToJumbo(
                        PinningHelper.createSslMetricBuilder(tag, EventName.PINNING_FAILED).apply {
                            setNetworkEngineVariant(NetworkEngineVariant.CRONET_ENGINE_WITH_PINNING)
                            setPinningMechanism(PinningMechanism.CRONET_FLOW)
                        }.build(),
                        null
                    )
                }
            }
        }

        // Sorts the dates in place, newest first, and returns the newest one.
        private fun ArrayList<Date>.latestExpiry(): Date? {
            this.sortWith(Comparator { first, second -> second.compareTo(first) })
            return this.firstOrNull()
        }
    }
}

/**
 * Does nothing unless the engine is an ExperimentalCronetEngine. Each call registers another
 * listener with its own single-thread executor, and a null fbPerfLogging makes the listener a
 * no-op.
 */
internal fun CronetEngine.addMetrics(fbPerfLogging : FirebasePerfLogging? = null) {
    (this as? ExperimentalCronetEngine)?.addRequestFinishedListener(
        object : RequestFinishedInfo.Listener(Executors.newSingleThreadExecutor()) {
            override fun onRequestFinished(requestInfo: RequestFinishedInfo?) {
                requestInfo?.let {
                    // CDN URLs are left out of perf logging.
                    if(!NetworkUtils.isCdnCall(it.url)){
                        fbPerfLogging?.execute(it)
                    }
                }
            }
        }
    )
}
