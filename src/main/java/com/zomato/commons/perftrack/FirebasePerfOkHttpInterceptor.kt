/*
 * Wraps each OkHttp call that passes through it with performance tracing, event-listener hooks and
 * analytics reporting. intercept starts a trace and notifies the listener, proceeds down the
 * chain, then stops the trace and sends a request metric through logRequestMetrics. For failed
 * non-CDN responses it also sends an API failure event, and CDN successes are reported to the
 * communicator with their body size. If proceeding throws, getErrorResponse maps the exception to
 * a numeric code and builds a synthetic Response, so callers get a response instead of the
 * exception. getAppRequestMetricFailureReason supplies the error text the metric records.
 */
package com.zomato.commons.perftrack

import android.os.Build
import android.os.NetworkOnMainThreadException
import android.util.Log
import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.AppRequestMetric
import com.library.zomato.jumbo2.tables.AppRequestRemoteMetaData
import com.library.zomato.jumbo2.tables.JEvent
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.helpers.AppErrorMetricHelper
import com.zomato.commons.network.BaseGsonParser
import com.zomato.commons.network.HttpManager
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.NetworkKitInitializer
import com.zomato.commons.network.metrics.models.NetworkEventTag
import com.zomato.commons.network.utils.HttpManagerConsts
import com.zomato.commons.network.utils.NetworkUtils
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.http2.ConnectionShutdownException
import okhttp3.internal.http2.StreamResetException
import org.apache.http.conn.ConnectTimeoutException

/**
 * tag selects the Gson parser and the error context for logged metrics. The constructor's
 * communicator is used only for the CDN completion callback; tracing and exception logging use the
 * communicator held by NetworkConfigHolder.
 */
class FirebasePerfOkHttpInterceptor(val tag: String, val communicator: NetworkCommunicator?) :
    Interceptor {

    /**
     * Codes 1007 to 1021 become the status code of synthetic error responses, one per exception
     * class. HTTP status codes have three digits, so these four-digit values cannot be confused
     * with a real server status.
     */
    companion object {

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

        /**
         * UNIDENTIFIED_EXCEPTION covers anything that is not an IOException or one of the listed
         * types. 1999 is shared by UnknownHostException and CancellationException, which intercept
         * also leaves out of request metrics.
         */
        const val UNIDENTIFIED_EXCEPTION = 1998
        const val UNKNOWN_HOST_CANCELLATION_EXCEPTION = 1999

        /**
         * Event name sent by logRequestMetrics when a response says it is cacheable.
         */
        const val AKAMAI_CACHE_INFO = "AkamaiCacheInfo"
    }

    /**
     * Event name for the failure event built in intercept; the getter returns the same literal on
     * every read.
     */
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
        // This is the communicator from NetworkConfigHolder, not the constructor's communicator.
        val networkCommunicator = NetworkConfigHolder.getNetworkCommunicator()
        networkCommunicator?.startFirebasePerfTrace(request)
        val eventListener = NetworkConfigHolder.getNetworkEventListener()
        // Null when the request carries no NetworkEventTag or its id is empty; in that case none
        // of the listener hooks fire.
        val tagId = request.tag(NetworkEventTag::class)?.id?.takeIf { it.isNotEmpty() }
        eventListener?.run {
            tagId?.let {
                // Both hooks run before proceed, so the span between the API-start and API-end
                // hooks covers only the rest of the chain and the network call.
                onExternalRequestInterceptorsEnd(it, request)
                onAPICallStart(it, request)
            }
        }
        try {
            // Any Exception thrown from here or from the reporting below that escapes the inner
            // try lands in the outer catch and is turned into a synthetic response.
            val response = chain.proceed(request)
            eventListener?.run {
                tagId?.let {
                    onAPICallEnd(it, request)
                    onExternalResponseInterceptorsStart(it, request)
                }
            }
            // The trace is stopped before metrics are logged. errorType is null on this path even
            // for 4xx or 5xx responses.
            NetworkConfigHolder.getNetworkCommunicator()?.stopFirebasePerfTrace(request, response)
            logRequestMetrics(request, response, chain, null, tag)
            // Failures while reporting are logged and the original response is still returned
            return try {
                var body: String? = ""
                // isSuccessful means a code from 200 to 299, so any other code, or a missing body,
                // counts as a failure.
                if (!response.isSuccessful || response.body == null) {
                    // CDN hosts never produce failure events here; they are handled only by the
                    // check further down.
                    if (!NetworkUtils.isCdnCall(request.url.host)) {
                        val url = response.request.url.toString()
                        val errorCode: String = response.code.toString()
                        try {
                            try {
                                // If reading the body throws, its toString() is used instead. A
                                // null or empty result becomes "".
                                body = NetworkUtils.getBodyFromResponse(response)
                                if (body.isNullOrEmpty()) {
                                    body = ""
                                }
                            } catch (e: Exception) {
                                body = response.body.toString()
                            }
                        } catch (th: Throwable) {
                            NetworkConfigHolder.getNetworkCommunicator()?.logAndPrintException(th)
                            body = ""
                        }
                        // var1 is the final URL, var2 the status code as text (a 404 gives "404"),
                        // and var3 the body text.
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
                // If a successful CDN response has no body, the !! throws and the catch below logs
                // it, still returning the response.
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
            // connection() is null when no connection was established; getErrorResponse then falls
            // back to HTTP/1.1.
            val protocol = chain.connection()?.protocol()
            val errorResponse = getErrorResponse(e, request, protocol, tag)
            // Unknown-host and cancelled calls still get an error response, but no request metric.
            if (e !is UnknownHostException && e !is CancellationException) {
                logRequestMetrics(request, errorResponse, chain, e.javaClass.simpleName, tag)
            }
            // Returned rather than rethrown, so callers see a code such as 1011 instead of an
            // exception.
            return errorResponse
        }
    }
}

/**
 * Returns a reason for the failure of the network call
 * Logic : If the message from the response is non empty, we return the message
 * Or we return the body if available or the response.body.toString() as fallback
 * @param response
 * @return String failure reason
 */
fun getAppRequestMetricFailureReason(response: Response): String {
    // A non-empty status message wins. For synthetic responses from getErrorResponse, the message
    // is the JSON error string, so that JSON becomes the failure reason.
    return try {
        if (response.message.isNotEmpty()) {
            response.message
        } else {
            try {
                // A null body string yields ""; if reading the body throws, the body's toString()
                // is used.
                NetworkUtils.getBodyFromResponse(response) ?: ""
            } catch (e: Exception) {
                response.body.toString()
            }
        }
    } catch (th: Throwable) {
        NetworkConfigHolder.networkCommunicator?.logAndPrintException(th)
        ""
    }
}

/**
 * desc: get error response
 * @param ex: exception
 * @param request: request
 * @param protocol: protocol
 * @param tag: tag used for the gson parser
 */
fun getErrorResponse(
        ex: Exception,
        request: Request,
        protocol: Protocol?,
        tag: String
): Response {
    // Every branch of the when assigns code, and so does the catch, which lets the compiler accept
    // it as definitely assigned before the builder call.
    var code: Int
    var errString = ""
    try {
        // Branch order matters because most of these types are IOExceptions. UnknownHostException,
        // the SSL types, StreamResetException and ConnectionShutdownException must be matched
        // before the generic IOException branch. For example, java.net.ConnectException falls into
        // the SocketException branch and gives 1011 with "SocketException-ConnectException".
        val message: String = when (ex) {
            is InterruptedIOException -> if (ex is SocketTimeoutException) {
                code = FirebasePerfOkHttpInterceptor.SocketTimeoutException
                "InterruptedIOException-SocketTimeoutException"
            } else if (ex is ConnectTimeoutException) {
                code = FirebasePerfOkHttpInterceptor.ConnectTimeoutException
                "InterruptedIOException-ConnectTimeoutException"
            } else {
                // Any other InterruptedIOException gets 1009, with its simple class name appended
                // directly to the fixed text.
                code = FirebasePerfOkHttpInterceptor.RemoteTimeoutException
                "InterruptedIOException-RemoteTimeoutException" + ex::class.java.simpleName
            }
            is SocketException -> if (ex is NoRouteToHostException) {
                code = FirebasePerfOkHttpInterceptor.NoRouteToHostException
                "SocketException-NoRouteToHostException"
            } else if (ex is ConnectException) {
                code = FirebasePerfOkHttpInterceptor.ConnectException
                "SocketException-ConnectException"
            } else if (ex is PortUnreachableException) {
                code = FirebasePerfOkHttpInterceptor.PortUnreachableException
                "SocketException-PortUnreachableException"
            } else {
                code = FirebasePerfOkHttpInterceptor.BindException
                "SocketException-BindSocketException"
            }
            is SSLException -> if (ex is SSLHandshakeException) {
                code = FirebasePerfOkHttpInterceptor.SSLHandshakeException
                "SSLException-SSLHandshakeException"
            } else if (ex is SSLPeerUnverifiedException) {
                code = FirebasePerfOkHttpInterceptor.SSLPeerUnverifiedException
                "SSLException-SSLPeerUnverifiedException"
            } else if (ex is SSLKeyException) {
                code = FirebasePerfOkHttpInterceptor.SSLKeyException
                "SSLException-SSLKeyException"
            } else {
                code = FirebasePerfOkHttpInterceptor.SSLProtocolException
                "SSLException-ProtocolTimeoutException"
            }
            is StreamResetException -> {
                code = FirebasePerfOkHttpInterceptor.StreamResetException
                "StreamResetException"
            }
            is ConnectionShutdownException -> {
                code = FirebasePerfOkHttpInterceptor.ConnectionShutdownException
                "ConnectionShutdownException"
            }
            is NetworkOnMainThreadException -> {
                code = FirebasePerfOkHttpInterceptor.NetworkOnMainThreadException
                "NetworkOnMainThreadException"
            }
            is UnknownHostException, is CancellationException -> {
                code = FirebasePerfOkHttpInterceptor.UNKNOWN_HOST_CANCELLATION_EXCEPTION
                // The message is just the simple class name, for example "UnknownHostException".
                ex::class.java.simpleName
            }
            is IOException -> {
                code = FirebasePerfOkHttpInterceptor.IOException
                "IOException"
            }
            else -> {
                // The fallback message carries the class name, the exception message and the
                // request URL.
                code = FirebasePerfOkHttpInterceptor.UNIDENTIFIED_EXCEPTION
                "Error : ${ex::class.java.simpleName} - ${ex.message} in ${request.url}"
            }
        }

        // The message and the stack trace are serialized as an ErrorBody JSON with the tag's Gson.
        // That JSON becomes the response's status message, not its body.
        errString = BaseGsonParser.getGson(tag)
                .toJson(ErrorBody(message, Log.getStackTraceString(ex)))
    } catch (th: Throwable) {
        NetworkConfigHolder.networkCommunicator?.logAndPrintException(th)
        errString = BaseGsonParser.getGson(tag).toJson(ErrorBody(th::class.java.simpleName, Log.getStackTraceString(th)))
        code = 0
    }

    // The body is the exception's toString() wrapped in braces, with no media type.
    return Response.Builder()
            .request(request)
            .protocol(protocol ?: Protocol.HTTP_1_1)
            .message(errString)
            .code(code)
            .body("{$ex}".toResponseBody(null))
            .build()
}

/**
 * @param request
 * @param response
 * @param chain
 * @param errorType
 * @param tag
 */
fun logRequestMetrics(request: Request, response: Response, chain: Interceptor.Chain, errorType: String?, tag: String) {
    // Read once and reused for the component name, app fields, country and page name.
    val networkCommunicator = NetworkConfigHolder.networkCommunicator
    // CDN hosts are skipped entirely, so no metric or cache event is sent for them.
    if (!NetworkUtils.isCdnCall(request.url.host)) {

        // Synthetic error responses never set either timestamp, so both default to 0 and timeTaken
        // is 0 for them.
        val timeTaken = response.receivedResponseAtMillis - response.sentRequestAtMillis
        // May be null. Connect and resolve times then default to 0, the IP address to "", and the
        // connection state to REUSED.
        val callMetrics = HttpManager.getCallMetrics(request)
        val cacheable = response.header("X-Check-Cacheable")
        // The cache event fires only when the header equals "YES" in any case. It carries the URL,
        // two cache headers and the header value itself.
        if (cacheable != null && cacheable.equals("YES", ignoreCase = true)) {
            Jumbo.sendToJumbo(JEvent.newBuilder().withEname(FirebasePerfOkHttpInterceptor.AKAMAI_CACHE_INFO).withVar1(request.url.toString())
                    .withVar2(response.header("X-Cache"))
                    .withVar3(response.header("Akamai-Cache-Status")).withVar4(cacheable)
                    .build())
        }

        var componentName = ""
        if (networkCommunicator != null) {
            componentName = networkCommunicator.getComponentName() ?: ""
        }

        val builder = AppRequestMetric.Builder()
                .setComponent(componentName)

        // appType and appVersion are set only when present, otherwise the builder keeps its own
        // defaults.
        networkCommunicator?.appType?.let {
            builder.setAppType(it)
        }

        networkCommunicator?.appVersion?.let {
            builder.setAppVersion(it)
        }

        // The device name joins manufacturer and model with one space. OkHttp reports a content
        // length of -1 when the size is unknown, so payload sizes can be -1; only a missing body
        // becomes 0. The error message is filled only for non-2xx codes. The request id comes from
        // the request's X_REQUEST_ID header, falling back to the response trace header. The cached
        // flag is true only when the header reads "true" in any case; a missing header gives
        // false.
        val metric = builder.setDeviceName(Build.MANUFACTURER.plus(" ").plus(Build.MODEL))
                .setOSVersion(Build.VERSION.SDK_INT.toString())
                .setRequestMethod(request.method)
                .setRequestPayloadSize(request.body?.contentLength() ?: 0L)
                .setRequestContentType(request.header(HttpManagerConsts.CONTENT_TYPE) ?: "")
                .setRequestContentEncoding(request.header(HttpManagerConsts.CONTENT_ENCODING) ?: "")
                .setRequestAcceptEncoding((request.header(HttpManagerConsts.ACCEPT_ENCODING) ?: ""))
                .setProtocol(chain.connection()?.protocol()?.name ?: "")
                .setResponseCode((response.code))
                .setResponseTime(timeTaken)
                .setResponseContentType(response.header(HttpManagerConsts.CONTENT_TYPE) ?: "")
                .setResponseContentEncoding((response.header(HttpManagerConsts.CONTENT_ENCODING)) ?: "")
                .setResponseAcceptEncoding((response.header(HttpManagerConsts.ACCEPT_ENCODING)) ?: "")
                .setResponsePayloadSize(response.body?.contentLength() ?: 0L)
                .setTlsVersion(response.handshake?.tlsVersion?.name ?: "")
                .setNetworkType(NetworkUtils.getNetworkState(NetworkKitInitializer.applicationContext))
                .setNetworkOperator(NetworkUtils.getNetworkOperator())
                .setNetworkOperatorType(NetworkUtils.getNetworkOperatorType())
                .setCountry(networkCommunicator?.countryId ?: 0)
                .setConnectTime(callMetrics?.connectTime ?: 0)
                .setResolveTime(callMetrics?.resolveTime ?: 0)
                .setErrorMessage(
                        if (!response.isSuccessful)
                            getAppRequestMetricFailureReason(response)
                        else
                            ""
                )
                .setEdgeIpAddress(callMetrics?.ipAddress ?: "")
                .setRequestId(request.header(HttpManagerConsts.X_REQUEST_ID)
                        ?: response.header(HttpManagerConsts.X_GR_TRACE_ID) ?: "")
                .setAkamaiRequestId(response.header(HttpManagerConsts.X_AKAMAI_REQUEST_ID) ?: "")
                .setAmazonTraceId(response.header(HttpManagerConsts.X_AMAZON_TRACE_ID) ?: "")
                .setCloudflareTraceId(response.header(HttpManagerConsts.CF_RAY) ?: "")
                .setConnectionState(callMetrics?.connectionState ?: AppRequestMetric.ConnectionState.REUSED)
                .setInternetConnected(NetworkUtils.isNetworkAvailable(NetworkKitInitializer.applicationContext))
                .setIsCachedResposne(response.header(HttpManagerConsts.IS_CACHED_RESPONSE).toBoolean())
                .setPageName(networkCommunicator?.getPageName(request.url) ?: AppErrorMetricHelper.UNKNOWN)
                .setErrorContext(AppErrorMetricHelper.getStackTrace(AppErrorMetricHelper.ERROR_CONTEXT_IDENTIFIER, tag))
                .setErrorType(errorType)
                .setVpnActive(NetworkUtils.getVpnConnectedStatus(request.header(HttpManagerConsts.X_VPN_Active)))


        // A server header adds remote metadata. metric is still a builder here, so this must
        // happen before build().
        response.header(HttpManagerConsts.RESPONSE_HEADER_SERVER)?.let {
            val remoteMetaData = AppRequestRemoteMetaData.Builder()
                    .setRemoteServerName(it)
                    .build()

            metric.setRemoteServerMetaData(remoteMetaData)
        }

        // The built metric is sent together with the request URL.
        Jumbo.sendToJumbo(metric.build(), request.url.toString())
    }
}
