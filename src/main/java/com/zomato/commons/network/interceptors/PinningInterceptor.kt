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
        val request1 = request.newBuilder()
            .method(request.method, request.body).build()

        // A one-slot holder; null after the try blocks means no real response was obtained.
        val response: Array<Response?> = arrayOfNulls(1)
        try{
            response[0] = chain.proceed(request1)
            // Success is reported only when proceed returned without throwing.
            PinningHelper.onAPISuccessfull(request1.url.toString())
        }catch (e:SSLException) {
            PinningHelper.trackSSLPiningReceived(TAG, request1.url.toString(), PinningMechanism.NORMAL_FLOW)
            PinningHelper.createSslMetricBuilder(TAG,EventName.SSL_EXCEPTION).run {
                setTlsVersion(TlsVersion.TLS_1_2)
                setPinningMechanism(PinningMechanism.NORMAL_FLOW)
                Jumbo.sendToJumbo(build(), request1.url.toString())
            }
            ZLogger.log("SSL_Logger", "SSL Exception received on "+request1.url)
            try {
                // Nothing is retried while the shared sslFailure flag is set, so the placeholder
                // response is returned instead.
                if (!PinningHelper.sslFailure.get()) {
                    PinningHelper.onSSLException(
                        TAG, request1.url.toString(), NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING, TlsVersion.TLS_1_3)

                    // The call is retried only if this engine and TLS pair is not already marked
                    // failed and the URL is not a cert URL. Cert URLs are never retried here.
                    if (!PinningHelper.isSSLFailed(
                            TAG,
                            NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING,
                            TlsVersion.TLS_1_3
                        ) && !NetworkUtils.isCertUrl(
                            request1.url.toString()
                        )
                    ) {
                        ZLogger.log("SSL_Logger", "Inside retry block for "+request1.url)
                        NetworkConfigHolder.getNetworkCommunicator()?.logAndPrintException(e)

                        // Locking on this interceptor lets one thread at a time check the failure
                        // limit and refresh certificates.
                        synchronized(this) {
                            val sslLimitBreached = PinningHelper.hasSslFailureLimitBreached(
                                TAG,
                                request1.url.toString(),
                                NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING
                            )
                            // Once the limit is reached, control falls through to the placeholder
                            // response.
                            if (!sslLimitBreached) {
                                PinningHelper.trackReInitClientStarted(
                                    TAG,
                                    PinningMechanism.NORMAL_FLOW)
                                ZLogger.log("SSL_Logger", "Inside synch block for "+request1.url)
                                // await() has no timeout, so this thread stays blocked until the
                                // cert thread counts the latch down.
                                val countDownLatch = CountDownLatch(1)
                                Thread{
                                    ZLogger.log("SSL_Logger", "before PinningHelper.INSTANCE.callCertApisBlocking")
                                    PinningHelper.callCertApisBlocking(
                                        TAG,
                                        countDownLatch,
                                        request1.url.host,
                                        NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING,
                                        PinningMechanism.NORMAL_FLOW
                                    )
                                    ZLogger.log("SSL_Logger", "after PinningHelper.INSTANCE.callCertApisBlocking")
                                }.start()
                                try {
                                    ZLogger.log("SSL_Logger", "before countDownLatch.await();")
                                    countDownLatch.await()
                                    ZLogger.log("SSL_Logger", "after countDownLatch.await();")
                                } catch (e: InterruptedException) {
                                    ZLogger.log("SSL_Logger", "InterruptedException")
                                    e.printStackTrace()
                                }
                                ZLogger.log("SSL_Logger", "making new request for "+request1.url)
                                // The result or exception of this retry goes straight to the
                                // caller. A second SSLException is not caught here.
                                return chain.proceed(request1)
                            }
                        }
                    } else {
                        ZLogger.log("SSL_Logger", "retry false for "+request1.url)
                    }
                }
            }catch(e: NoSuchFieldException){
                // If reflection fails, the flag is cleared, both client maps are emptied and the
                // clients are rebuilt before the call runs again.
                PinningHelper.reinitInProgress.set(false)
                ZLogger.log("SSL_Logger", "inside NoSuchFieldException")
                PinningHelper.createSslMetricBuilder(TAG, EventName.RE_INIT_CLIENT_SUCCESS).run {
                    setReInitClientMechanism(ReInitClientMechanism.REFLECTION_FAILURE_NON_PINNING_INIT)
                    Jumbo.sendToJumbo(build(), null)
                }
                PinningHelper.createSslMetricBuilder(TAG,EventName.SSL_EXCEPTION).apply{
                    setReInitClientMechanism(ReInitClientMechanism.REFLECTION_INIT)
                    setReinitSuccess(false)
                    setPinningMechanism(PinningMechanism.NORMAL_FLOW)
                }.run {
                    Jumbo.sendToJumbo(build(), request1.url.toString())
                }
                HttpManager.stringPinningClientHashMap.clear()
                HttpManager.stringNonPinningClientHashMap.clear()
                HttpManager.initialiseOkHttpClients(TAG)
                // This uses the chain's request, not request1. execute() runs it on a fresh
                // pinning client, outside the rest of this chain.
                val request2 = chain.request()
                response[0] = HttpManager.getPinningClient(TAG).newCall(request2).execute()
            }
        }catch (e:ArrayIndexOutOfBoundsException){
            ZLogger.log("SSL_Logger", "inside ArrayIndexOutOfBoundsException")
            NetworkConfigHolder.getNetworkCommunicator()?.logAndPrintException(e)
        }
        if (response[0] == null){
            ZLogger.log("SSL_Logger","response[0] == null")
            PinningHelper.createSslMetricBuilder(TAG,EventName.SSL_EXCEPTION).run {
                setPinningMechanism(PinningMechanism.NORMAL_FLOW)
                setTryAgainShown(true)
                Jumbo.sendToJumbo(build(), request1.url.toString())
            }
            // A local response with code 0 stands in when no real one exists, so callers never
            // receive null.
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
        ZLogger.log("SSL_Logger","returning response[0]")
        return response[0]!!
    }

}
