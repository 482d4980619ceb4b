/*
 * Collects per-request network metrics in two steps: enqueue stores each non-CDN request with its
 * response under the full URL string, and execute, called once the network layer reports that URL
 * finished, removes the pair and reports it. Reporting stops the perf trace opened by startTrace
 * and builds an AppRequestMetric from request and response headers, Cronet timing, and device and
 * network state. It also sends an AppAPIFailure event for unsuccessful or bodiless responses. The
 * map is the only state the two calls share, so enqueue must run before execute for a URL to be
 * reported.
 */
package com.zomato.commons.perftrack

import android.os.Build

import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.AppRequestMetric
import com.library.zomato.jumbo2.tables.AppRequestRemoteMetaData
import com.library.zomato.jumbo2.tables.JEvent
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.helpers.AppErrorMetricHelper
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.NetworkKitInitializer
import com.zomato.commons.network.utils.NetworkUtils

import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import okhttp3.Request
import okhttp3.Response

import org.chromium.net.RequestFinishedInfo
import org.json.JSONObject

/*
* Keeps request/response pairs until the network layer reports the request as finished,
* then sends the request metrics (and API failures) to Jumbo.
*/
internal class FirebasePerfLogging constructor(tag: String, private val communicator: NetworkCommunicator?) {
    /**
     * Passed to AppErrorMetricHelper.getStackTrace to label the error context of every metric.
     */
    val TAG: String = tag

    /**
     * Keyed by request.url.toString(), so a second request to the same URL overwrites the first
     * pair before it is reported. Entries leave only when execute sees a matching finished URL.
     */
    var requestResponseMap = ConcurrentHashMap<String, RequestResponseWrapper>(50)

    /**
     * Uses the globally held communicator rather than the constructor's, and does nothing when it
     * is null.
     */
    fun startTrace(request: Request) {
        NetworkConfigHolder.networkCommunicator?.startFirebasePerfTrace(request)
    }

    /**
     * Shares its lock with execute: reading a failed body to its end finishes the request, and the
     * finished request's listener must find the pair stored.
     */
    @Synchronized
    fun enqueue(request: Request, response: Response) {
        // CDN hosts are never stored, so execute finds nothing for them and sends no metric.
        if (request.url.host.let(NetworkUtils::isCdnCall).not()) {
            // The failure reason is read from the body now, while the response is at hand, so
            // execute can use it instead of reading the body again.
            requestResponseMap.put(
                request.url.toString(),
                RequestResponseWrapper(
                    request,
                    response,
                    if (response.isSuccessful.not() || null == response.body) extractErrorMessage(response) else null
                )
            )
        }
    }

    /**
     * Removing the entry under the lock means each stored pair is reported at most once, even if
     * the URL finishes twice.
     */
    @Synchronized
    fun execute(requestFinishedInfo: RequestFinishedInfo) {
        // The finished URL must equal the stored key exactly, or nothing is reported.
        requestResponseMap.remove(requestFinishedInfo.url)?.let {
            val request = it.request
            val response = it.response
            val protocol = response.protocol.toString()
            try {
                NetworkConfigHolder.networkCommunicator?.stopFirebasePerfTrace(request, response)

                // A null errorType marks the normal path; the catch below resends with the
                // exception's class name.
                sendAppRequestMetric(requestFinishedInfo, request, response, protocol, null)

                // The inner catch keeps a failure in the AppAPIFailure event from reaching the
                // outer catch, which would send a second metric.
                try {
                    if ((response.isSuccessful.not() || null == response.body)
                        && request.url.host.let(NetworkUtils::isCdnCall).not()) {
                        val urlAttribute = response.request.url.toString()
                        val responseCode = response.code.toString()
                        // Falls back to reading the body only when enqueue stored no reason.
                        val errorMessage = it.failedResponseReason ?: extractErrorMessage(response)
                        // For example, a 404 whose body is {"message":"Not found"} gives var2
                        // "404" and var3 "Not found".
                        val jeventBuilder = JEvent.newBuilder()
                            .withEname("AppAPIFailure")
                            .withVar1(urlAttribute)
                            .withVar2(responseCode)
                            .withVar3(errorMessage)

                        Jumbo.sendToJumbo(jeventBuilder.build())
                    }
                } catch (e: Exception) {
                    NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
                }
            } catch (e: Exception) {
                NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
                // Unknown-host and cancellation exceptions are only logged; any other exception
                // resends the metric with its simple class name, such as "IllegalStateException",
                // as the error type.
                if (e is UnknownHostException || e is CancellationException) {} else {
                    sendAppRequestMetric(
                        requestFinishedInfo,
                        request,
                        response,
                        protocol,
                        e.javaClass.simpleName
                    )
                }
            }
        }
    }

    /**
     * Sends an AkamaiCacheInfo event when the response marks itself cacheable, then builds and
     * sends one AppRequestMetric. CDN hosts send nothing at all.
     */
    private fun sendAppRequestMetric(
        requestFinishedInfo: RequestFinishedInfo,
        request: Request,
        response: Response,
        protocol: String?,
        errorType: String?
    ) {
        if (request.url.host.let(NetworkUtils::isCdnCall).not()) {
            // No X-Check-Cacheable header means no cache event; any value other than "yes", in any
            // case, also sends none.
            if (null == response.header(X_CHECK_CACHEABLE)) {
                // do nothing
            } else if (response.header(X_CHECK_CACHEABLE).equals(YES, true)) {
                val jeventBuilder = JEvent.newBuilder()
                    .withEname("AkamaiCacheInfo")
                    .withVar1(request.url.toString())
                    .withVar2(response.header(X_CACHE))
                    .withVar3(response.header(AKAMAI_CACHE_STATUS))
                    .withVar4(response.header(X_CHECK_CACHEABLE))
                Jumbo.sendToJumbo(jeventBuilder.build())
            }

            // Component, app type, app version and country come from the constructor's
            // communicator; a null communicator leaves "" or 0, and app type and version stay
            // unset.
            val appRequestMetricBuilder = AppRequestMetric.Builder()
                .setComponent(communicator?.getComponentName() ?: "")

            communicator?.appType?.let{ appRequestMetricBuilder.setAppType(it) }
            communicator?.appVersion?.let{ appRequestMetricBuilder.setAppVersion(it) }

            // Response time prefers Cronet's totalTimeMs; when it is null or 0 it uses OkHttp's
            // stamps, e.g. sent at 1000 and received at 1350 gives 350.
            val resultAppRequestBuilder = appRequestMetricBuilder
                .setDeviceName("${Build.MANUFACTURER} ${Build.MODEL}")
                .setOSVersion(Build.VERSION.SDK_INT.toString())
                .setRequestMethod(request.method)
                .setRequestPayloadSize(request.body?.contentLength() ?: 0L)
                .setRequestContentType(request.header(CONTENT_TYPE) ?: "")
                .setRequestContentEncoding(request.header(CONTENT_ENCODING) ?: "")
                .setRequestAcceptEncoding(request.header(ACCEPT_ENCODING) ?: "")
                .setProtocol(protocol ?: "")
                .setResponseCode(response.code)
                .setResponseTime(
                    requestFinishedInfo.metrics?.totalTimeMs?.takeIf { it != 0L }
                        ?: run { response.receivedResponseAtMillis - response.sentRequestAtMillis }
                        )
                .setResponseContentType(response.header(CONTENT_TYPE) ?: "")
                .setResponseContentEncoding(response.header(CONTENT_ENCODING) ?: "")
                .setResponseAcceptEncoding(response.header(ACCEPT_ENCODING) ?: "")
                .setResponsePayloadSize(response.body?.contentLength() ?: 0L)
                .setTlsVersion(response.handshake?.tlsVersion?.name ?: "")
                .setNetworkType(NetworkUtils.getNetworkState(NetworkKitInitializer.applicationContext))
                .setNetworkOperator(NetworkUtils.getNetworkOperator())
                .setNetworkOperatorType(NetworkUtils.getNetworkOperatorType())
                .setCountry(communicator?.countryId ?: 0)
                .setConnectTime(
                    requestFinishedInfo.metrics?.connectEnd?.let {
                        // With connectStart 1000 and connectEnd 1040 this gives 40; a missing
                        // connectEnd gives 0.
                        it.time - (requestFinishedInfo.metrics?.connectStart?.time ?: 0L)
                    } ?: 0L
                )
                .setResolveTime(
                    requestFinishedInfo.metrics?.dnsEnd?.let {
                        // DNS time is measured the same way, from dnsStart to dnsEnd.
                        it.time - (requestFinishedInfo.metrics?.dnsStart?.time ?: 0L)
                    } ?: 0L
                )
                .setErrorMessage(if (response.isSuccessful.not()) response.message else "")
                .setRequestId(request.header(X_REQUEST_ID) ?: response.header(GRPC_TRACE_ID) ?: "")
                .setAkamaiRequestId(response.header(AKAMAI_REQUEST_ID) ?: "")
                .setAmazonTraceId(response.header(AMAZON_TRACE_ID) ?: "")
                .setCloudflareTraceId(response.header(CLOUDFLARE_RAY) ?: "")

            // A FAILED finish reason wins over socket reuse; otherwise a new connection counts as
            // ESTABLISHED.
            val connectionState = when {
                requestFinishedInfo.finishedReason == RequestFinishedInfo.FAILED -> AppRequestMetric.ConnectionState.FAILED
                requestFinishedInfo.metrics.socketReused -> AppRequestMetric.ConnectionState.REUSED
                else -> AppRequestMetric.ConnectionState.ESTABLISHED
            }

            // Is-Cached-Response counts as true only when its text is "true" in any case; a
            // missing header gives false.
            resultAppRequestBuilder
                .setConnectionState(connectionState)
                .setInternetConnected(NetworkUtils.isNetworkAvailable(NetworkKitInitializer.applicationContext))
                .setIsCachedResposne(response.header(IS_CACHED_RESPONSE).toBoolean())
                .setPageName(communicator?.getPageName(request.url) ?: AppErrorMetricHelper.UNKNOWN)
                .setErrorContext(
                    AppErrorMetricHelper.getStackTrace(
                        AppErrorMetricHelper.ERROR_CONTEXT_IDENTIFIER,
                        TAG
                    )
                )
                .setErrorType(errorType)
                .setVpnActive(NetworkUtils.getVpnConnectedStatus(request.header(X_NET_VPN_ACTIVE)))

            // Remote server metadata is attached only when the response carries a server header.
            response.header(SERVER)?.let {
                resultAppRequestBuilder.setRemoteServerMetaData(
                    AppRequestRemoteMetaData.Builder()
                        .setRemoteServerName(it)
                        .build()
                )
            }

            // The URL is sent alongside the metric.
            Jumbo.sendToJumbo(resultAppRequestBuilder.build(), request.url.toString())
        }
    }

    /**
     * Returns "" for a null or empty body; otherwise it parses the body as a JSON object and takes
     * its "message" field, e.g. {"message":"Bad token"} gives "Bad token", and {"error":"x"} gives
     * "".
     */
    private fun extractErrorMessage(response: Response) = try {
        val rawBody = NetworkUtils.getBodyFromResponse(response)
        if (null == rawBody || rawBody.isEmpty()) "" else rawBody?.let {
            JSONObject(it).optString(ERROR_MESSAGE)
        }
    } catch (e: Exception) {
        // Any exception, such as a body that is not a JSON object, lands here.
        response.body.toString()
    }

    /**
     * OkHttp looks up header names ignoring case, so the mixed casing of these names does not
     * matter.
     */
    companion object {
        private const val X_CHECK_CACHEABLE = "X-Check-Cacheable"
        private const val YES = "YES"
        private const val X_CACHE = "X-Cache"
        private const val AKAMAI_CACHE_STATUS = "Akamai-Cache-Status"
        private const val CONTENT_TYPE = "Content-Type"
        private const val CONTENT_ENCODING = "Content-Encoding"
        private const val ACCEPT_ENCODING = "Accept-Encoding"
        private const val X_REQUEST_ID = "X-Request-Id"
        private const val GRPC_TRACE_ID = "x-gr-trace-id"
        private const val AKAMAI_REQUEST_ID = "X-Akamai-Request-ID"
        private const val AMAZON_TRACE_ID = "x-amzn-trace-id"
        private const val CLOUDFLARE_RAY = "cf-ray"
        private const val IS_CACHED_RESPONSE = "Is-Cached-Response"
        private const val X_NET_VPN_ACTIVE = "X-VPN-Active"
        private const val SERVER = "server"
        private const val ERROR_MESSAGE = "message"
    }
}
