package com.zomato.commons.perftrack

import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.JEvent
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.metrics.models.NetworkEventTag
import com.zomato.commons.network.utils.NetworkUtils
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import okhttp3.Interceptor
import okhttp3.Response

class FirebasePerfOkHttpInterceptor(val tag: String, val communicator: NetworkCommunicator?) :
    Interceptor {

    companion object {

        /**
         * Error codes named after exception types share the range 1007 to 1021. Codes 1998 and
         * 1999 stand apart from that range.
         */
        const val SocketTimeoutException = 1007
        const val ConnectTimeoutException = 1008
        const val RemoteTimeoutException = 1009
        const val NoRouteToHostException = 1010
        const val ConnectException = 1011
        const val PortUnreachableException = 1012
        const val BindException = 1013
        const val SSLHandshakeException = 1014
        const val SSLPeerUnverifiedException = 1015
        const val SSLKeyException = 1016
        const val SSLProtocolException = 1017
        const val StreamResetException = 1018
        const val IOException = 1019
        const val ConnectionShutdownException = 1020
        const val NetworkOnMainThreadException = 1021

        const val UNIDENTIFIED_EXCEPTION = 1998
        const val UNKNOWN_HOST_CANCELLATION_EXCEPTION = 1999

        const val AKAMAI_CACHE_INFO = "AkamaiCacheInfo"
    }

    val API_FAILURE_EVENT: String
        get() = "AppAPIFailure"

    val TLS_VERSION: String
        get() = "TLSVersion"

    val CONTENT_ENCODING: String
        get() = "ContentEncoding"

    val PROTOCOL: String
        get() = "Protocol"

    val PARAM_MESSAGE: String
        get() = "message"

    fun getTAG(): String {
        return tag
    }

    val ERROR_CONTEXT_IDENTIFIER: String
        get() = "com.zomato"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val networkCommunicator = NetworkConfigHolder.getNetworkCommunicator()
        networkCommunicator?.startFirebasePerfTrace(request)
        val eventListener = NetworkConfigHolder.getNetworkEventListener()
        // A blank tag id counts as absent, so no listener callbacks fire for untagged requests.
        val tagId = request.tag(NetworkEventTag::class)?.id?.takeIf { it.isNotEmpty() }
        eventListener?.run {
            tagId?.let {
                onExternalRequestInterceptorsEnd(it, request)
                onAPICallStart(it, request)
            }
        }
        try {
            val response = chain.proceed(request)
            eventListener?.run {
                tagId?.let {
                    onAPICallEnd(it, request)
                    onExternalResponseInterceptorsStart(it, request)
                }
            }
            // Reached only when proceed returns; the catch below does not stop the trace.
            NetworkConfigHolder.getNetworkCommunicator()?.stopFirebasePerfTrace(request, response)
            logRequestMetrics(request, response, chain, null, tag)
            // Failures while reporting are logged and the original response is still returned
            return try {
                var body: String? = ""
                // The failure event is sent for unsuccessful responses, or successful ones with no
                // body, and never for CDN hosts.
                if (!response.isSuccessful || response.body == null) {
                    if (!NetworkUtils.isCdnCall(request.url.host)) {
                        val url = response.request.url.toString()
                        val errorCode: String = response.code.toString()
                        try {
                            try {
                                body = NetworkUtils.getBodyFromResponse(response)
                                if (body.isNullOrEmpty()) {
                                    body = ""
                                }
                            } catch (e2: Exception) {
                                body = response.body.toString()
                            }
                        } catch (e2: Throwable) {
                            NetworkConfigHolder.getNetworkCommunicator()?.logAndPrintException(e2)
                            body = ""
                        }
                        Jumbo.sendToJumbo(
                            JEvent.newBuilder()
                                .withEname(API_FAILURE_EVENT)
                                .withVar1(url)
                                .withVar2(errorCode)
                                .withVar3(body)
                                .build()
                        )
                    }
                }
                // CDN completion goes to the communicator passed to the constructor, not the one
                // from NetworkConfigHolder.
                if (NetworkUtils.isCdnCall(request.url.host) && response.isSuccessful) {
                    communicator?.onCdnCallComplete(
                        response.body!!.contentLength(),
                        request.url.toString()
                    )
                }
                response
            } catch (e: Exception) {
                NetworkConfigHolder.getNetworkCommunicator()?.logAndPrintException(e)
                response
            }
        } catch (e: Exception) {
            // The connection is null when the failure happened before one was established, so the
            // protocol may be null.
            val protocol = chain.connection()?.protocol()
            val errorResponse = getErrorResponse(e, request, protocol, tag)
            // Unknown-host and cancellation failures still return the error response but are left
            // out of request metrics.
            if (e !is UnknownHostException && e !is CancellationException) {
                logRequestMetrics(request, errorResponse, chain, e.javaClass.simpleName, tag)
            }
            return errorResponse
        }
    }
}
