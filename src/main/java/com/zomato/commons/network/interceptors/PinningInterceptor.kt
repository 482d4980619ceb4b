/*
 * Sends each request down the chain. When the TLS handshake fails with an SSLException, it reports
 * the failure, asks PinningHelper whether a retry is allowed, refreshes certificates on a
 * background thread and sends the same request once more. PinningHelper holds the shared
 * sslFailure and reinitInProgress flags, the failure limits and the success tracking. HttpManager
 * owns the pinned and unpinned client maps, which the NoSuchFieldException path clears and
 * rebuilds. When no response is obtained, a local placeholder with code 0 is returned instead of
 * an exception.
 */
package com.zomato.commons.network.interceptors

import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.EventName
import com.library.zomato.jumbo2.tables.NetworkEngineVariant
import com.library.zomato.jumbo2.tables.PinningMechanism
import com.library.zomato.jumbo2.tables.ReInitClientMechanism
import com.library.zomato.jumbo2.tables.SSLPinningMetric
import com.zomato.commons.logging.ZLogger
import com.zomato.commons.network.HttpManager
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.certificatePinning.PinningConstants
import com.zomato.commons.network.certificatePinning.PinningHelper
import com.zomato.commons.network.utils.NetworkUtils
import java.util.concurrent.CountDownLatch
import javax.net.ssl.SSLException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.TlsVersion

/**
 * An interceptor that is used to handle retry requests during a SSLException.
 */
class PinningInterceptor(var TAG: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The copy is what gets sent and retried. Its URL string is the key passed to every
        // PinningHelper call and metric.
        val copiedRequest = request.newBuilder()
            .method(request.method, request.body).build()

        // A one-slot holder. Null after the try blocks means neither the first call nor the
        // reflection fallback produced a response.
        val response: Array<Response?> = arrayOfNulls(1)
        try{
            response[0] = chain.proceed(copiedRequest)
            // Reached only when proceed returns. Any IOException other than SSLException
            // propagates to the caller without metrics.
            PinningHelper.onAPISuccessfull(copiedRequest.url.toString())
        }catch (e:SSLException) {
            PinningHelper.trackSSLPiningReceived(TAG, copiedRequest.url.toString(), PinningMechanism.NORMAL_FLOW)
            PinningHelper.createSslMetricBuilder(TAG,EventName.SSL_EXCEPTION).run {
                setTlsVersion(TlsVersion.TLS_1_2)
                setPinningMechanism(PinningMechanism.NORMAL_FLOW)
                Jumbo.sendToJumbo(build(), copiedRequest.url.toString())
            }
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "SSL Exception received on "+copiedRequest.url)
            try {
                // Once sslFailure is set, no reinit or retry is tried, and the request ends with
                // the placeholder response.
                if (!PinningHelper.sslFailure.get()) {
                    PinningHelper.onSSLException(
                        TAG, copiedRequest.url.toString(), NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING, TlsVersion.TLS_1_3)

                    // A retry happens only when PinningHelper does not already treat this engine
                    // as failed and the URL is not a certificate endpoint. Otherwise control falls
                    // to the log below and then to the placeholder.
                    if (!PinningHelper.isSSLFailed(
                            TAG,
                            NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING,
                            TlsVersion.TLS_1_3
                        ) && !NetworkUtils.isCertUrl(
                            copiedRequest.url.toString()
                        )
                    ) {
                        ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "Inside retry block for "+copiedRequest.url)
                        NetworkConfigHolder.getNetworkCommunicator()?.logAndPrintException(e)

                        // Locks on this interceptor, so concurrent SSL failures through it refresh
                        // certificates one at a time. A thread that waited re-checks the failure
                        // limit after the previous refresh has finished.
                        synchronized(this) {
                            val sslLimitBreached = PinningHelper.hasSslFailureLimitBreached(
                                TAG,
                                copiedRequest.url.toString(),
                                NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING
                            )
                            if (!sslLimitBreached) {
                                PinningHelper.trackReInitClientStarted(
                                    TAG,
                                    PinningMechanism.NORMAL_FLOW)
                                ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "Inside synch block for "+copiedRequest.url)
                                // The latch is handed only to callCertApisBlocking, so await below
                                // returns when that helper counts it down, or on interrupt.
                                val countDownLatch = CountDownLatch(1)
                                Thread{
                                    ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "before PinningHelper.INSTANCE.callCertApisBlocking")
                                    PinningHelper.callCertApisBlocking(
                                        TAG,
                                        countDownLatch,
                                        copiedRequest.url.host,
                                        NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING,
                                        PinningMechanism.NORMAL_FLOW
                                    )
                                    ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "after PinningHelper.INSTANCE.callCertApisBlocking")
                                }.start()
                                // An interrupt is logged, and the retry still goes ahead.
                                try {
                                    ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "before countDownLatch.await();")
                                    countDownLatch.await()
                                    ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "after countDownLatch.await();")
                                } catch (e: InterruptedException) {
                                    ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "InterruptedException")
                                    e.printStackTrace()
                                }
                                ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "making new request for "+copiedRequest.url)
                                // The second attempt uses the same request. Its response or
                                // exception goes straight to the caller, bypassing the null check
                                // and the placeholder.
                                return chain.proceed(copiedRequest)
                            }
                        }
                    } else {
                        ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "retry false for "+copiedRequest.url)
                    }
                }
            }catch(e: NoSuchFieldException){
                // Clears the in-progress flag, reports the reflection failure, discards every
                // cached client and rebuilds them for TAG before re-sending.
                PinningHelper.reinitInProgress.set(false)
                ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "inside NoSuchFieldException")
                PinningHelper.createSslMetricBuilder(TAG, EventName.RE_INIT_CLIENT_SUCCESS).run {
                    setReInitClientMechanism(ReInitClientMechanism.REFLECTION_FAILURE_NON_PINNING_INIT)
                    Jumbo.sendToJumbo(build(), null)
                }
                PinningHelper.createSslMetricBuilder(TAG,EventName.SSL_EXCEPTION).apply{
                    setReInitClientMechanism(ReInitClientMechanism.REFLECTION_INIT)
                    setReinitSuccess(false)
                    setPinningMechanism(PinningMechanism.NORMAL_FLOW)
                }.run {
                    Jumbo.sendToJumbo(build(), copiedRequest.url.toString())
                }
                HttpManager.stringPinningClientHashMap.clear()
                HttpManager.stringNonPinningClientHashMap.clear()
                HttpManager.initialiseOkHttpClients(TAG)
                // This uses the chain's request, not copiedRequest. execute() runs it on a fresh
                // pinning client, outside the rest of this chain.
                response[0] = HttpManager.getPinningClient(TAG).newCall(chain.request()).execute()
            }
        }catch (e:ArrayIndexOutOfBoundsException){
            // Covers the whole outer try, including the first proceed. The exception is logged and
            // the placeholder is returned.
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG, "inside ArrayIndexOutOfBoundsException")
            NetworkConfigHolder.getNetworkCommunicator()?.logAndPrintException(e)
        }
        // Reached when the SSLException branch did not retry, because the flag was set, the retry
        // was refused or the limit was breached, or after an array index failure.
        if (response[0] == null){
            ZLogger.log(PinningConstants.SSL_LOGGER_TAG,"response[0] == null")
            PinningHelper.createSslMetricBuilder(TAG,EventName.SSL_EXCEPTION).run {
                setPinningMechanism(PinningMechanism.NORMAL_FLOW)
                setTryAgainShown(true)
                Jumbo.sendToJumbo(build(), copiedRequest.url.toString())
            }
            // The placeholder has code 0 and message local object. It is built against a fixed
            // dummy URL, not the real request, so it carries no data from the call.
            response[0] = Response.Builder()
                .request(Request.Builder().url("https://placeholder.example").build())
                .protocol(Protocol.HTTP_1_0)
                .code(0)
                .message("local object")
                .body(
                    ResponseBody.create(
                        "text/plain".toMediaTypeOrNull(),
                        "test"
                    )
                )
                .build()
        }
        ZLogger.log(PinningConstants.SSL_LOGGER_TAG,"returning response[0]")
        // Non-null here, since either a call succeeded or the placeholder was just assigned.
        return response[0]!!
    }

}
