/*
 * Manages certificate pinning for the app's HTTP clients: it picks the pin set, turns pinning on
 * or off per client tag, builds OkHttp pinners from the current pins and fetches fresh pins from
 * three cert endpoints. initialisePinner must run first, because it sets currentResponse,
 * sslPrefHelper and networkCommunicator, and every later reader reaches them through safe calls. A
 * fetch round resets responseProcessedInSession, so only the first cert response to reach
 * processPinningResponse replaces, applies and saves the pins and may rebuild the clients. SSL
 * exceptions are counted per primary URL and per cert URL; those counts decide whether a Try again
 * prompt or the app blocker is shown. Almost every step also sends an SSLPinningMetric built by
 * createSslMetricBuilder.
 */
package com.zomato.commons.network.certificatePinning

import android.content.Context
import android.os.Build
import android.util.Log

import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.CertFetchMechanism
import com.library.zomato.jumbo2.tables.EventName
import com.library.zomato.jumbo2.tables.JEvent
import com.library.zomato.jumbo2.tables.NetworkEngineVariant
import com.library.zomato.jumbo2.tables.PinningMechanism
import com.library.zomato.jumbo2.tables.ProcessedCertVariant
import com.library.zomato.jumbo2.tables.ReInitClientMechanism
import com.library.zomato.jumbo2.tables.SSLPinningMetric
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.logging.ZLogger
import com.zomato.commons.network.HttpManager
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.cronet.CronetEngineProvider
import com.zomato.commons.network.retrofit.RetrofitHelper
import com.zomato.commons.network.utils.NetworkUtils

import java.lang.reflect.Field
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.internal.tls.CertificateChainCleaner

/**
 * The object is its own CoroutineScope, so callCertApis launches into the context defined further
 * down rather than into the caller's scope.
 */
object PinningHelper : CoroutineScope {

    /**
     * Stays null until initialisePinner runs; until then buildCertificatePinner adds no pins and
     * processPinningResponse has nowhere to store a new response.
     */
    private var currentResponse: AtomicReference<SSLPinningResponse?>? = null
    private var sslPrefHelper: SSLPrefHelper? = null
    private var networkCommunicator: NetworkCommunicator? = null
    /**
     * Set only by onSSLPinningFailure and never cleared here, so the blocker callback fires at
     * most once per process.
     */
    val sslFailure = AtomicBoolean(false)
    /**
     * True only while processPinningResponse is rebuilding clients.
     */
    val reinitInProgress = AtomicBoolean(false)
    /**
     * Gate for a fetch round: each round resets it to false, and processPinningResponse's
     * compareAndSet lets only the first response through.
     */
    val responseProcessedInSession = AtomicBoolean(false)
    /**
     * Holds the hosts that have a blocking or forced cert fetch running; a second request for the
     * same host skips the fetch.
     */
    val clientReinitSet = HashSet<String>()

    /**
     * A stored response wins over the bundled ciSSLResponse; if reading it or applying it throws,
     * the bundled response is applied and used instead.
     */
    fun initialisePinner(
        ciSSLResponse: SSLPinningResponse,
        context: Context,
        communicator: NetworkCommunicator,
        TAG: String,
    ) {
        networkCommunicator = communicator
        sslPrefHelper = SSLPrefHelper(context.applicationContext, TAG)
        // The value of this try expression, from either branch, becomes the new currentResponse.
        currentResponse = try {
            val storedSSLResponse: SSLPinningResponse? = sslPrefHelper?.getFromPref()
            val response: SSLPinningResponse = storedSSLResponse ?: ciSSLResponse
            // This second read only chooses between the logging and the "NoStoredPinsAvailable"
            // event; the pins in use were chosen above.
            val storedPins: SSLPinningResponse? = sslPrefHelper?.getFromPref()
            if (storedPins != null) {
                ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "Stored encripted pins")
                printKeys(storedPins)
            } else {
                val jevent = JEvent.newBuilder().withEname("NoStoredPinsAvailable").build()
                Jumbo.sendToJumbo(jevent)
                ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "No Stored encripted pins")
            }
            // Pinning flags are pushed to every client before the reference is published.
            applySslPinningState(response, TAG)

            AtomicReference(response)
        } catch (e: Exception) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
            val jevent: JEvent = JEvent.newBuilder().withEname(PinningConstants.ENCRIPTED_SP_EXCEPTION)
                .withVar1(e.toString()).build()
            Jumbo.sendToJumbo(jevent)
            applySslPinningState(ciSSLResponse, TAG)
            AtomicReference(ciSSLResponse)
        }
    }

    /**
     * Attaches a pinner only when buildCertificatePinner returns one; the PINNING_SUCCESS metric
     * is sent either way.
     */
    fun addCertificatePinner(okHttpBuilder: OkHttpClient.Builder, TAG: String) {
        val pinner = buildCertificatePinner()
        if (pinner != null) {
            okHttpBuilder.certificatePinner(pinner)
        }

        val sslPinningMetricBuilder =
            createSslMetricBuilder(TAG, EventName.PINNING_SUCCESS)
        sslPinningMetricBuilder.setNetworkEngineVariant(NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING)
        Jumbo.sendToJumbo(sslPinningMetricBuilder.build(), null)
    }

    /**
     * Passes the current pins, which may be null before initialisation, to the Cronet provider and
     * returns its result.
     */
    fun addCertificatePinnerCronet(TAG: String): Boolean {
        val response = currentResponse?.get()
        return CronetEngineProvider.getInstance(TAG).buildPinningCronetEngine(response, TAG)
    }

    /**
     * Synchronized on the object, so it cannot overlap forceCallCertApis or another
     * processPinningResponse. The async blocks run on this thread's runBlocking event loop, so
     * their processPinningResponse calls re-enter the lock this thread already holds.
     */
    @Synchronized
    fun callCertApisBlocking(
        TAG: String, countDownLatch: CountDownLatch,
        host: String, networkEngineVariant: NetworkEngineVariant, pinningMechanism: PinningMechanism
    ) {
        val sslMetricBuilder = createSslMetricBuilder(TAG, EventName.FETCH_CERT)
        sslMetricBuilder.setCertFetchMechanism(CertFetchMechanism.BLOCKING)
        sslMetricBuilder.setNetworkEngineVariant(networkEngineVariant)
        Jumbo.sendToJumbo(sslMetricBuilder.build(), null)

        var success = false
        // A host that is already being fetched skips straight to the countDown, so waiters are
        // still released.
        if (!clientReinitSet.contains(host)) {
            clientReinitSet.add(host)

            val pinningService = RetrofitHelper.createRetrofitService(PinningService::class.java, TAG)
            val certCallDeferreds = ArrayList<Deferred<*>>()
            // Blocks the caller until all three requests have finished.
            runBlocking {
                responseProcessedInSession.set(false)

                // The three requests run concurrently. Any that returns sets success, even if the
                // gate rejects its response because another one was processed first, and clears
                // the recorded cert SSL failures.
                certCallDeferreds.add(async {

                    try {
                        val response = pinningService.getSSLPinningResponseForCert1()
                        processPinningResponse(
                            response,
                            TAG,
                            ProcessedCertVariant.CERT1_API,
                            networkEngineVariant,
                            pinningMechanism,
                            true
                        )
                        certApiSslFailures.clear()
                        success = true
                    } catch (e: Exception) {
                        NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
                    }
                })
                certCallDeferreds.add(async {
                    try {
                        val response = pinningService.getSSLPinningResponseForCert2()
                        processPinningResponse(
                            response,
                            TAG,
                            ProcessedCertVariant.CERT2_API,
                            networkEngineVariant,
                            pinningMechanism,
                            true
                        )
                        certApiSslFailures.clear()
                        success = true
                    } catch (e: Exception) {
                        NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
                    }
                })
                // Each block catches its own exception, so awaitAll below only sees failures
                // outside these try blocks.
                certCallDeferreds.add(async {
                    try {
                        val response = pinningService.getSSLPinningResponseForCert3()
                        processPinningResponse(
                            response,
                            TAG,
                            ProcessedCertVariant.CERT3_API,
                            networkEngineVariant,
                            pinningMechanism,
                            true
                        )
                        certApiSslFailures.clear()
                        success = true
                    } catch (t: Exception) {
                        NetworkConfigHolder.networkCommunicator?.logAndPrintException(t)
                    }
                })

                try {
                    certCallDeferreds.awaitAll()
                    // Closes the round, so the next blocking or non-blocking fetch can process a
                    // response again.
                    responseProcessedInSession.set(false)
                    // success stays false only when all three requests threw.
                    if (!success) {
                        val reInitClientFailedBuilder =
                            createSslMetricBuilder(TAG, EventName.RE_INIT_CLIENT_FAILED)
                        reInitClientFailedBuilder.setPinningMechanism(pinningMechanism)
                        reInitClientFailedBuilder.setReInitFailureReason("Cert Api Failure")
                        Jumbo.sendToJumbo(reInitClientFailedBuilder.build(), null)
                    }
                } catch (e: Exception) {
                    NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
                }
                // Runs after every request has finished, so the host can be fetched again later.
                clientReinitSet.remove(host)
            }
        } else {
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "inside else for host : $host")
        }
        countDownLatch.countDown()
    }

    /**
     * Maps a primary-domain URL, exactly as given, to its SSL exception count. The count drops
     * when a call succeeds or when hasSslFailureLimitBreached handles it.
     */
    private val primarySSLExceptionCount = ConcurrentHashMap<String, Int>()
    /**
     * Distinct cert URLs that failed with an SSLException; being a set, repeated failures of one
     * URL count once.
     */
    private val certApiSslFailures: HashSet<String> = HashSet()

    /**
     * Returns at once: the launch runs the three cert calls one after another on Dispatchers.IO. A
     * forced call asks processPinningResponse to rebuild the clients.
     */
    fun callCertApis(TAG: String, isForceCalled: Boolean = false) {
        val sslMetricBuilder = createSslMetricBuilder(TAG, EventName.FETCH_CERT)
        sslMetricBuilder.setCertFetchMechanism(CertFetchMechanism.NON_BLOCKING)
        Jumbo.sendToJumbo(sslMetricBuilder.build(), null)

        responseProcessedInSession.set(false)

        ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "Cert[1-3] API calls fetch started")
        val pinningService = RetrofitHelper.createRetrofitService(PinningService::class.java, TAG)
        // The completion handler clears certApiSslFailures however the job ends, whether normally,
        // with an error or cancelled.
        launch {
            launchCertCall(
                ProcessedCertVariant.CERT1_API,
                PinningService.CERT1, pinningService::getSSLPinningResponseForCert1, TAG,
                isForced = isForceCalled,
            )
            launchCertCall(
                ProcessedCertVariant.CERT2_API,
                PinningService.CERT2, pinningService::getSSLPinningResponseForCert2, TAG,
                isForced = isForceCalled,
            )
            launchCertCall(
                ProcessedCertVariant.CERT3_API,
                PinningService.CERT3, pinningService::getSSLPinningResponseForCert3, TAG,
                isForced = isForceCalled,
            )
        }.invokeOnCompletion { cause ->
            clearCertApiFailures(cause)
        }
    }

    /**
     * The next SSL exception for this URL counts from 1 again.
     */
    fun onAPISuccessfull(url: String) {
        primarySSLExceptionCount.remove(url)
    }

    /**
     * Primary URLs get their count raised, cert URLs are recorded in the failure set, and any
     * other URL only produces the metric. Example: three exceptions on the same primary URL give a
     * count of 3, which hasSslFailureLimitBreached treats as breached.
     */
    fun onSSLException(
        TAG: String, url: String,
        networkEngineVariant: NetworkEngineVariant, tlsVersion: TlsVersion,
    ) {
        val sslMetricBuilder =
            createSslMetricBuilder(TAG, EventName.SSL_EXCEPTION)
        sslMetricBuilder.setTlsVersion(tlsVersion)
        sslMetricBuilder.setNetworkEngineVariant(networkEngineVariant)
        Jumbo.sendToJumbo(sslMetricBuilder.build(), url)
        if (NetworkUtils.isDomainFromPrimaryList(url)) {
            // A missing entry counts as 0, so the first exception stores 1.
            val updatedCount = (primarySSLExceptionCount[url] ?: 0) + 1
            primarySSLExceptionCount[url] = updatedCount
        } else if (NetworkUtils.isCertUrl(url)) {
            certApiSslFailures.add(url)
        }
    }

    /**
     * Returns true only when certApiSslFailures holds exactly 3 URLs, meaning each cert endpoint
     * failed; the blocker is triggered only if some primary URL also has a count.
     */
    fun isSSLFailed(
        TAG: String, networkEngineVariant: NetworkEngineVariant,
        tlsVersion: TlsVersion,
    ): Boolean {
        val sslMetricBuilder =
            createSslMetricBuilder(TAG, EventName.SSL_EXCEPTION)
        sslMetricBuilder.setCertApiSslFailCount(certApiSslFailures.size)
        sslMetricBuilder.setNetworkEngineVariant(networkEngineVariant)
        Jumbo.sendToJumbo(sslMetricBuilder.build(), null)

        if (certApiSslFailures.size == 3) {
            if (primarySSLExceptionCount.size > 0) {
                val appBlockerSslMetricBuilder =
                    createSslMetricBuilder(TAG, EventName.SSL_EXCEPTION)
                appBlockerSslMetricBuilder.setTlsVersion(tlsVersion)
                appBlockerSslMetricBuilder.setAppBlockerDisplayed(true)
                appBlockerSslMetricBuilder.setNetworkEngineVariant(networkEngineVariant)
                Jumbo.sendToJumbo(appBlockerSslMetricBuilder.build(), null)
                onSSLPinningFailure()
            }
            return true
        }
        return false
    }

    /**
     * Uses the first URL whose count reached 3; ConcurrentHashMap gives no order, so with several
     * such URLs any one may be picked, and the others stay for later calls.
     */
    fun hasSslFailureLimitBreached(
        TAG: String, url: String, networkEngineVariant: NetworkEngineVariant,
    ): Boolean {
        val breachedEntry =
            primarySSLExceptionCount.entries.firstOrNull { entry -> entry.value >= 3 }

        breachedEntry?.let {
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "Primary API failed ${it.key}")
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "SSL Resolution will now be reinitiated on next API call or on Try again.")

            val displayButtonSSLMetricBuilder =
                createSslMetricBuilder(TAG, EventName.SSL_EXCEPTION)
            displayButtonSSLMetricBuilder.setAppBlockerDisplayed(false)
            displayButtonSSLMetricBuilder.setTryAgainShown(true)
            displayButtonSSLMetricBuilder.setNetworkEngineVariant(networkEngineVariant)
            Jumbo.sendToJumbo(
                displayButtonSSLMetricBuilder.build(),
                it.key
            )

            // Clearing the breached URL's count means its next failures start again from zero.
            primarySSLExceptionCount.remove(it.key)

            return true
        }
        return false
    }

    /**
     * The first response of a round replaces currentResponse, applies its pinning flags and is
     * saved before any client rebuild. That order means anything rebuilt afterwards reads the new
     * pins through currentResponse; later responses in the same round are only logged.
     */
    @Synchronized
    fun processPinningResponse(
        pinningResponse: SSLPinningResponse?,
        TAG: String,
        processedCertVariant: ProcessedCertVariant,
        networkEngineVariant: NetworkEngineVariant,
        pinningMechanism: PinningMechanism,
        reinitClients: Boolean
    ) {
        ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "calling processPinningResponse")
        if (responseProcessedInSession.compareAndSet(false, true)) {
            val networkMetricBuilder = createSslMetricBuilder(TAG, EventName.FETCH_CERT)
            networkMetricBuilder.setProcessedCertVariant(processedCertVariant)
            networkMetricBuilder.setNetworkEngineVariant(networkEngineVariant)
            networkMetricBuilder.setPinningMechanism(pinningMechanism)
            Jumbo.sendToJumbo(networkMetricBuilder.build(), null)
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "Processing keys to the device $processedCertVariant")
            // Does nothing if initialisePinner never ran; a null response is stored as is, so
            // later pinners get no pins.
            currentResponse?.set(pinningResponse)
            pinningResponse?.let {
                applySslPinningState(it, TAG)
            }
            // The response is saved even when it is null, and only once sslPrefHelper exists.
            sslPrefHelper?.saveToPref(pinningResponse)
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "Current keys after update on device")
            printKeys(currentResponse?.get())

            if (reinitClients) {
                reinitInProgress.set(true)
                val reInitClientSuccessBuilder =
                    createSslMetricBuilder(TAG, EventName.SSL_EXCEPTION)
                // Only CRONET_FLOW maps to CRONET_INIT; every other mechanism is reported as
                // REFLECTION_INIT.
                val reInitClientMechanism = when (pinningMechanism) {
                    PinningMechanism.CRONET_FLOW -> ReInitClientMechanism.CRONET_INIT
                    else -> ReInitClientMechanism.REFLECTION_INIT
                }
                reInitClientSuccessBuilder.setReInitClientMechanism(reInitClientMechanism)
                // The success metric is sent before the rebuild below runs.
                reInitClientSuccessBuilder.setReinitSuccess(true)
                Jumbo.sendToJumbo(reInitClientSuccessBuilder.build(), null)
                ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "reinitClients for $pinningMechanism")
                if (pinningMechanism == PinningMechanism.CRONET_FLOW) {
                    RetrofitHelper.reInitCronetClients(TAG)
                } else {
                    RetrofitHelper.reInitClients(TAG)
                }
                reinitInProgress.set(false)
            }
        } else {
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "already processed response : $processedCertVariant")
        }
    }

    /**
     * Logs only keys that have both a certificate and an expiry date; a null response logs just
     * the two separator lines.
     */
    fun printKeys(sslPinningResponse: SSLPinningResponse?) {
        ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "**************************************************")
        sslPinningResponse?.servers?.forEach { serverData ->
            serverData.sha256?.forEach { sha256Details ->
                if (sha256Details != null &&
                    sha256Details.certificate != null && sha256Details.expiryDate != null
                ) {
                    ZLogger.log(
                        PinningConstants.SSL_LOGGER_TAG, "Domain - " + serverData.domain + " :::: Key - "
                                + sha256Details.certificate
                    )
                }
            }
        }
        ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "**************************************************")
    }

    /**
     * Synchronized with the other fetch paths; the engine variant in the metric depends only on
     * the tag's stored pinning state.
     */
    @Synchronized
    fun forceCallCertApis(TAG: String, host: String) {
        ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "calling forceCallCertApis")

        val sslFailedMetricBuilder = createSslMetricBuilder(TAG, EventName.FETCH_CERT)
        val engineVariant: NetworkEngineVariant = if (HttpManager.getTagSpecificSharedPrefSSLState(TAG)) {
            NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING
        } else {
            NetworkEngineVariant.OKHTTP_ENGINE_WITHOUT_PINNING
        }
        sslFailedMetricBuilder.setNetworkEngineVariant(engineVariant)
        Jumbo.sendToJumbo(sslFailedMetricBuilder.build(), null)
        if (!clientReinitSet.contains(host)) {
            clientReinitSet.add(host)
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "calling blockingCallCertApis")
            // runBlocking does not wait for the fetches, because callCertApis launches into this
            // object's own scope and not into runBlocking's.
            runBlocking(coroutineContext) {
                callCertApis(TAG, isForceCalled = true)
            }
            // Frees the host once the fetch is launched, so a later failure can force another.
            clientReinitSet.remove(host)
        }
    }

    /**
     * The cause is ignored; the set is cleared for every outcome.
     */
    private fun clearCertApiFailures(cause: Throwable?) {
        certApiSslFailures.clear()
    }

    /**
     * Picks the engine variant in order: a pinning Cronet engine when the tag has pinning on, then
     * a non-pinning Cronet engine, then OkHttp matching the tag's pinning state. Example: Cronet
     * enabled, pinning off and no non-pinning engine gives OKHTTP_ENGINE_WITHOUT_PINNING.
     */
    private fun launchCertCall(
        processedCertVariant: ProcessedCertVariant,
        url: String,
        function: suspend () -> SSLPinningResponse?,
        tag: String,
        isForced: Boolean = false,
    ) {
        val networkEngineVariant = if (HttpManager.isCronetEnabledFirebase()) {
            if (HttpManager.getTagSpecificSharedPrefSSLState(tag) &&
                CronetEngineProvider.getInstance(tag).cronetEngine != null
            ) {
                NetworkEngineVariant.CRONET_ENGINE_WITH_PINNING
            } else {
                if (CronetEngineProvider.getInstance(tag).cronetEngineNonPinning != null) {
                    NetworkEngineVariant.CRONET_ENGINE_WITHOUT_PINNING
                } else {
                    null
                }
            }
        } else {
            null
        }
            ?: if (HttpManager.getTagSpecificSharedPrefSSLState(tag)) {
                NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING
            } else {
                NetworkEngineVariant.OKHTTP_ENGINE_WITHOUT_PINNING
            }

        // CRONET_FLOW depends only on the Cronet flag and the pinning engine existing, not on the
        // tag's pinning state.
        val pinningMechanism: PinningMechanism =
            if (HttpManager.isCronetEnabledFirebase() && CronetEngineProvider.getInstance(tag).cronetEngine != null) {
                PinningMechanism.CRONET_FLOW
            } else {
                PinningMechanism.NORMAL_FLOW
            }
        // Blocks the launching IO thread until this request ends, which is why callCertApis's
        // three calls run in sequence.
        runBlocking(Dispatchers.IO) {
            try {
                val pinningResponse = function.invoke()
                // Only the first cert response for this client gets processed
                if (NetworkConfigHolder.getHasProcessedCertResponse(tag).compareAndSet(false, true)) {
                    processPinningResponse(
                        pinningResponse,
                        tag,
                        processedCertVariant,
                        networkEngineVariant,
                        pinningMechanism,
                        reinitClients = isForced
                    )
                    // Cancelling the runBlocking job makes runBlocking end with a
                    // CancellationException. That exception leaves launchCertCall and ends the
                    // callCertApis launch before its remaining cert calls run.
                    this.coroutineContext.cancel()
                }
            } catch (e: Exception) {
                // SSL failures are recorded for isSSLFailed, cancellation is ignored, and any
                // other error is reported as a cert API failure.
                if (e is SSLException) {
                    certApiSslFailures.add(url)
                } else if (e !is CancellationException) {
                    logCertAPIFailure(url, e)
                }
            }
        }
    }

    /**
     * The event carries the URL, the exception text and the list of registered clients.
     */
    private fun logCertAPIFailure(url: String, e: Exception) {
        val jevent = JEvent.newBuilder().withEname(PinningConstants.CERT_API_FAIL)
            .withUrl(url).withVar1(e.toString())
            .withVar2(NetworkConfigHolder.getClients().toString())
            .build()
        Jumbo.sendToJumbo(jevent)
        NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
    }

    /**
     * Receives exceptions that escape coroutines launched in this scope, such as the one in
     * callCertApis, and reports them with the registered clients.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        val jevent = JEvent.newBuilder().withEname(PinningConstants.SSL_COROUTINE_EXCEPTION_HANDLER)
            .withVar1(throwable.message)
            .withVar2(NetworkConfigHolder.getClients().toString())
            .build()
        Jumbo.sendToJumbo(jevent)
        NetworkConfigHolder.networkCommunicator?.logAndPrintException(throwable)
    }

    /**
     * GlobalScope adds no elements, so the scope is IO plus its own SupervisorJob and handler.
     * Because of the SupervisorJob, a failed launch does not stop later launches.
     */
    override val coroutineContext: CoroutineContext =
        GlobalScope.coroutineContext + Dispatchers.IO + SupervisorJob() + coroutineExceptionHandler

    /**
     * Skips servers with no domain, null entries and null certificates, and prefixes each
     * certificate with PinningConstants.SHA_256. Unlike printKeys, it does not need an expiry
     * date. OkHttp's add throws on a pin it cannot parse, which lands in the catch and returns
     * null.
     */
    private fun buildCertificatePinner(): CertificatePinner? {
        val builder = CertificatePinner.Builder()

        try {
            currentResponse?.get()?.let { response ->

                response.servers?.forEach {
                    val domain = it.domain ?: return@forEach
                    it.sha256?.forEach { sha256 ->
                        if (sha256 == null) return@forEach
                        if (sha256.certificate != null) {
                            builder.add(domain, "${PinningConstants.SHA_256}${sha256.certificate}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
            return null
        }
        return builder.build()
    }

    /**
     * Precedence: the response flag, with null meaning on; then the tag's stored state on internal
     * builds; then a false response flag forces pinning off; then the remote disable flag forces
     * it off. If reading that flag throws, pinning is not forced off. Example: an internal build
     * with stored state on and sslPinning false ends up off.
     */
    private fun applySslPinningState(sslResponse: SSLPinningResponse, tag: String) {
        var isPinningOn = sslResponse.sslPinning ?: true

        if (networkCommunicator?.isInternalBuild() == true) {
            isPinningOn = NetworkConfigHolder.getSSLPinningState(tag)
        }
        if (sslResponse.sslPinning == false) {
            ZLogger.log(
                PinningConstants.SSL_LOGGER_TAG,
                "Switching off Pinning, Kill switch is now enabled"
            )
            isPinningOn = false

        }
        ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "IS Pinning On in Response: $isPinningOn")

        val isFirebasePinningDisabled = try {
            val isFirebasePinningDisabled = NetworkConfigHolder.networkCommunicator?.isPinningDisabled() ?: false
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "Firebase Pinning flag : $isFirebasePinningDisabled")
            isFirebasePinningDisabled
        } catch (tx: Exception) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(tx)
            null
        }
        if (isFirebasePinningDisabled == true) {
            isPinningOn = false
        }

        // The result goes to every registered client; the lambda's tag shadows the parameter,
        // which only selects the internal-build override.
        NetworkConfigHolder.getClients().forEach { tag ->
            setSSLPinningOnOffWithTAG(isPinningOn, tag)
        }
    }

    // Builds the pinner and swaps its chain cleaner for one based on the given trust manager
    fun getCertificatePinnerForReflection(trustManager: TrustManager): CertificatePinner? {
        // A null pinner leaves the field null, so the call returns null. The cast throws if the
        // trust manager is not an X509TrustManager, and getDeclaredField throws if the named field
        // is absent.
        val pinner = buildCertificatePinner()

        val field: Field? = pinner?.javaClass?.getDeclaredField(PinningConstants.CERTIFICATE_CHAIN_CLEANER)
        field?.isAccessible = true

        field?.set(pinner, CertificateChainCleaner.get(trustManager as X509TrustManager))

        return pinner
    }

    /**
     * The base fields come from the tag's stored pinning state, the Cronet flag and the inverted
     * remote disable flag, which counts as enabled when no communicator is set. The app version
     * uses the field set by initialisePinner, so it is left unset before initialisation.
     */
    fun createSslMetricBuilder(
        TAG: String,
        eventName: EventName
    ): SSLPinningMetric.Builder {

        val networkMetricBuilder = SSLPinningMetric.Builder(
            eventName = eventName,
            isSSLPinningEnabled = HttpManager.getTagSpecificSharedPrefSSLState(TAG),
            isCronetEnabled = HttpManager.isCronetEnabledFirebase(),
            isPinningEnabled = !(NetworkConfigHolder.networkCommunicator?.isPinningDisabled() ?: false)
        )
        NetworkConfigHolder.getClientId(TAG)?.let { networkMetricBuilder.setAppType(it) }
        networkCommunicator?.appVersion?.let { networkMetricBuilder.setAppVersion(it) }
        // Recorded as manufacturer and model joined by one space.
        networkMetricBuilder.setDeviceName(Build.MANUFACTURER + " " + Build.MODEL)
        networkMetricBuilder.setOsVersion(Build.VERSION.SDK_INT.toString())
        return networkMetricBuilder
    }

    fun trackSSLPiningReceived(
        TAG: String,
        url: String,
        pinningMechanism: PinningMechanism
    ) {
        val networkMetricBuilder = createSslMetricBuilder(TAG, EventName.SSL_EXCEPTION_RECEIVED)
        networkMetricBuilder.setPinningMechanism(pinningMechanism)
        Jumbo.sendToJumbo(networkMetricBuilder.build(), url)
    }

    fun trackFallbackExceptionHandled(
        TAG: String,
        url: String,
        exception: Exception
    ) {
        val networkMetricBuilder =
            createSslMetricBuilder(TAG, EventName.FALLBACK_EXCEPTION_HANDLING_CRONET_INTERCEPTOR)
        // Records the exception's canonical class name and its full stack trace as text.
        networkMetricBuilder.setFallbackExceptionType(exception.javaClass.canonicalName)
        networkMetricBuilder.setFallbackHandlingExceptionStacktrace(
            Log.getStackTraceString(
                exception
            )
        )
        Jumbo.sendToJumbo(networkMetricBuilder.build(), url)
    }

    /**
     * Sends the RE_INIT_CLIENT_STARTED metric tagged with the pinning mechanism.
     */
    fun trackReInitClientStarted(TAG: String, pinningMechanism: PinningMechanism) {
        val reInitClientStartBuilder = createSslMetricBuilder(TAG, EventName.RE_INIT_CLIENT_STARTED)
        reInitClientStartBuilder.setPinningMechanism(pinningMechanism)
        Jumbo.sendToJumbo(reInitClientStartBuilder.build(), null)
    }

    /**
     * The shared preference gets the value read back from NetworkConfigHolder, so both always hold
     * the same state.
     */
    @JvmStatic
    fun setSSLPinningOnOffWithTAG(turnOn: Boolean, TAG: String) {
        NetworkConfigHolder.setSSLPinningState(TAG, turnOn)
        HttpManager.setTagSpecificSharedPrefSSLState(TAG, NetworkConfigHolder.getSSLPinningState(TAG))
    }

    /**
     * Only the first call logs and notifies the communicator. Clearing the cert failures means
     * isSSLFailed needs all three endpoints to fail again.
     */
    fun onSSLPinningFailure() {
        if (!sslFailure.get()) {
            ZLogger.log(
                PinningConstants.SSL_LOGGER_TAG,
                "All certs have been rotated, SSLExceptionCount = 3, Blocker shown to the CX"
            )
            networkCommunicator?.onSSLPinningFailure()
            sslFailure.set(true)
            certApiSslFailures.clear()
        }
    }
}
