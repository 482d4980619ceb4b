package com.zomato.commons.perftrack

import android.os.Build
import android.os.NetworkOnMainThreadException
import android.util.Log
import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.AppRequestMetric
import com.library.zomato.jumbo2.tables.AppRequestRemoteMetaData
import com.library.zomato.jumbo2.tables.JEvent
import com.zomato.commons.helpers.AppErrorMetricHelper
import com.zomato.commons.network.BaseGsonParser
import com.zomato.commons.network.HttpManager
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.NetworkKitInitializer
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
 * Returns a reason for the failure of the network call
 * Logic : If the message from the response is non empty, we return the message
 * Or we return the body if available or the response.body.toString() as fallback
 * @param response
 * @return String failure reason
 */
fun getAppRequestMetricFailureReason(response: Response): String {
    // Never throws. Any failure is logged and yields "".
    return try {
        if (response.message.isNotEmpty()) {
            response.message
        } else {
            // Reading the body can fail, for example if it was already consumed. The body's
            // toString() is then the last resort.
            try {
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
    // Left unassigned on purpose. Every `when` branch sets it, and the catch resets it to 0, so
    // the Response always gets a code.
    var code: Int
    var errString = ""
    try {
        // Branch order matters: `when` takes the first match, so each subclass test sits inside or
        // above its parent type. Moving a parent like IOException higher would swallow the
        // narrower codes below it.
        val message: String = when (ex) {
            is InterruptedIOException -> if (ex is SocketTimeoutException) {
                code = 1007
                "InterruptedIOException-SocketTimeoutException"
            } else if (ex is ConnectTimeoutException) {
                code = 1008
                "InterruptedIOException-ConnectTimeoutException"
            } else {
                code = 1009
                "InterruptedIOException-RemoteTimeoutException" + ex::class.java.simpleName
            }
            is SocketException -> if (ex is NoRouteToHostException) {
                code = 1010
                "SocketException-NoRouteToHostException"
            } else if (ex is ConnectException) {
                code = 1011
                "SocketException-ConnectException"
            } else if (ex is PortUnreachableException) {
                code = 1012
                "SocketException-PortUnreachableException"
            } else {
                code = 1013
                "SocketException-BindSocketException"
            }
            is SSLException -> if (ex is SSLHandshakeException) {
                code = 1014
                "SSLException-SSLHandshakeException"
            } else if (ex is SSLPeerUnverifiedException) {
                code = 1015
                "SSLException-SSLPeerUnverifiedException"
            } else if (ex is SSLKeyException) {
                code = 1016
                "SSLException-SSLKeyException"
            } else {
                code = 1017
                "SSLException-ProtocolTimeoutException"
            }
            is StreamResetException -> {
                code = 1018
                "StreamResetException"
            }
            is IOException -> {
                code = 1019
                "IOException"
            }
            is ConnectionShutdownException -> {
                code = 1020
                "ConnectionShutdownException"
            }
            is NetworkOnMainThreadException -> {
                code = 1021
                "NetworkOnMainThreadException"
            }
            is UnknownHostException, is CancellationException -> {
                code = 1999
                ex::class.java.simpleName
            }
            else -> {
                code = 1998
                "Error : ${ex::class.java.simpleName} - ${ex.message} in ${request.url}"
            }
        }

        errString = BaseGsonParser.getGson(tag)
                .toJson(ErrorBody(message, Log.getStackTraceString(ex)))
    } catch (th: Throwable) {
        NetworkConfigHolder.networkCommunicator?.logAndPrintException(th)
        errString = BaseGsonParser.getGson(tag).toJson(ErrorBody(th::class.java.simpleName, Log.getStackTraceString(th)))
        code = 0
    }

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
    val networkCommunicator = NetworkConfigHolder.networkCommunicator
    // CDN hosts are not reported.
    if (!NetworkUtils.isCdnCall(request.url.host)) {

        // Both timestamps come from OkHttp, so a request sent at 1000 and answered at 1350 gives
        // 350 ms.
        val timeTaken = response.receivedResponseAtMillis - response.sentRequestAtMillis
        val callMetrics = HttpManager.getCallMetrics(request)
        val cacheable = response.header("X-Check-Cacheable")
        // Cache info is sent only when the server marks the response cacheable, compared
        // case-insensitively.
        if (cacheable != null && cacheable.equals("YES", ignoreCase = true)) {
            Jumbo.sendToJumbo(JEvent.newBuilder().withEname("AkamaiCacheInfo").withVar1(request.url.toString())
                    .withVar2(response.header("X-Cache"))
                    .withVar3(response.header("Akamai-Cache-Status")).withVar4(cacheable)
                    .build())
        }

        var componentName = ""
        if (networkCommunicator != null) {
            componentName = networkCommunicator.componentName ?: ""
        }

        val builder = AppRequestMetric.Builder()
                .setComponent(componentName)

        // App type and version are set only when known. Otherwise the builder keeps its default.
        networkCommunicator?.appType?.let {
            builder.setAppType(it)
        }

        networkCommunicator?.appVersion?.let {
            builder.setAppVersion(it)
        }

        val metric = builder.setDeviceName(Build.MANUFACTURER.plus(" ").plus(Build.MODEL))
                .setOSVersion(Build.VERSION.SDK_INT.toString())
                .setRequestMethod(request.method)
                .setRequestPayloadSize(request.body?.contentLength() ?: 0L)
                .setRequestContentType(request.header("Content-Type") ?: "")
                .setRequestContentEncoding(request.header("Content-Encoding") ?: "")
                .setRequestAcceptEncoding((request.header("Accept-Encoding") ?: ""))
                .setProtocol(chain.connection()?.protocol()?.name ?: "")
                .setResponseCode((response.code))
                .setResponseTime(timeTaken)
                .setResponseContentType(response.header("Content-Type") ?: "")
                .setResponseContentEncoding((response.header("Content-Encoding")) ?: "")
                .setResponseAcceptEncoding((response.header("Accept-Encoding")) ?: "")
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
                .setRequestId(request.header("X-Request-Id")
                        ?: response.header("x-gr-trace-id") ?: "")
                .setAkamaiRequestId(response.header("X-Akamai-Request-ID") ?: "")
                .setAmazonTraceId(response.header("x-amzn-trace-id") ?: "")
                .setCloudflareTraceId(response.header("cf-ray") ?: "")
                .setConnectionState(callMetrics?.connectionState ?: AppRequestMetric.ConnectionState.REUSED)
                .setInternetConnected(NetworkUtils.isNetworkAvailable(NetworkKitInitializer.applicationContext))
                .setIsCachedResposne(response.header("Is-Cached-Response").toBoolean())
                .setPageName(networkCommunicator?.getPageName(request.url) ?: AppErrorMetricHelper.UNKNOWN)
                .setErrorContext(AppErrorMetricHelper.getStackTrace(AppErrorMetricHelper.ERROR_CONTEXT_IDENTIFIER, tag))
                .setErrorType(errorType)
                .setVpnActive(NetworkUtils.getVpnConnectedStatus(request.header("X-VPN-Active")))


        // Remote metadata is attached only when the response names its server.
        response.header("server")?.let {
            val remoteMetaJson = AppRequestRemoteMetaData.Builder()
                    .setRemoteServerName(it)
                    .build()

            metric.setRemoteServerMetaData(remoteMetaJson)
        }

        val finalMetric = metric.build()

        Jumbo.sendToJumbo(finalMetric, request.url.toString())
    }
}
