/*
 * Stand-in for the analytics client's tables. Each table is only what its builder was given: its
 * name and the fields that were set, in order. Jumbo keeps the tables that are sent.
 */
package com.library.zomato.jumbo2.tables

import com.library.zomato.jumbo2.Jumbo

open class Table(val name: String, fields: Map<String, Any?>) {
    val fields: Map<String, Any?> = LinkedHashMap(fields)

    override fun toString() = "$name$fields"
}

abstract class TableBuilder<B : TableBuilder<B>> {
    /** The fields set so far, under the setter's name without its prefix. */
    val fields = LinkedHashMap<String, Any?>()

    @Suppress("UNCHECKED_CAST")
    protected fun put(name: String, value: Any?): B = apply { fields[name] = value } as B
}

class JEvent(fields: Map<String, Any?>) : Table("JEvent", fields) {
    class Builder : TableBuilder<Builder>() {
        fun withEname(value: String?) = put("ename", value)
        fun withUrl(value: String?) = put("url", value)
        fun withVar1(value: String?) = put("var1", value)
        fun withVar2(value: String?) = put("var2", value)
        fun withVar3(value: String?) = put("var3", value)
        fun withVar4(value: String?) = put("var4", value)
        fun withVar5(value: String?) = put("var5", value)
        fun withVar6(value: String?) = put("var6", value)
        fun withExtraVar(index: Int, value: String?) = put("var$index", value)
        fun build() = JEvent(fields)
        fun sendToJumbo() = Jumbo.sendToJumbo(build())
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AppDebugEventsTracking(fields: Map<String, Any?>) : Table("AppDebugEventsTracking", fields) {
    class Builder : TableBuilder<Builder>() {
        fun setEventName(value: Enum<*>) = put("eventName", value.name)
        fun setMetaData(value: Map<String, String>) = put("metaData", value)
        fun sendToJumbo() = Jumbo.sendToJumbo(AppDebugEventsTracking(fields))
    }

    companion object {
        val builder: Builder
            get() = Builder()
    }
}

class AppErrorMetric(fields: Map<String, Any?>) : Table("AppErrorMetric", fields) {
    enum class ErrorType { API_ERROR, PARSING_ERROR }

    class Builder : TableBuilder<Builder>() {
        fun setComponent(value: Any?) = put("component", value)
        fun setAppType(value: Any?) = put("appType", value)
        fun setAppVersion(value: Any?) = put("appVersion", value)
        fun setDeviceName(value: Any?) = put("deviceName", value)
        fun setOSVersion(value: Any?) = put("osVersion", value)
        fun setNetworkType(value: Any?) = put("networkType", value)
        fun setNetworkOperator(value: Any?) = put("networkOperator", value)
        fun setNetworkOperatorType(value: Any?) = put("networkOperatorType", value)
        fun setErrorMessage(value: Any?) = put("errorMessage", value)
        fun setRequestId(value: Any?) = put("requestId", value)
        fun setAkamaiRequestId(value: Any?) = put("akamaiRequestId", value)
        fun setAmazonTraceId(value: Any?) = put("amazonTraceId", value)
        fun setConnected(value: Any?) = put("connected", value)
        fun setHttpStatusCode(value: Any?) = put("httpStatusCode", value)
        fun setErrorCode(value: Any?) = put("errorCode", value)
        fun setEventName(value: Any?) = put("eventName", value)
        fun setErrorType(value: ErrorType) = put("errorType", value)
        fun setPageName(value: Any?) = put("pageName", value)
        fun setErrorContext(value: Any?) = put("errorContext", value)
        fun build() = AppErrorMetric(fields)
    }
}

class AppRequestRemoteMetaData(fields: Map<String, Any?>) : Table("AppRequestRemoteMetaData", fields) {
    class Builder : TableBuilder<Builder>() {
        fun setRemoteServerName(value: Any?) = put("remoteServerName", value)
        fun build() = AppRequestRemoteMetaData(fields)
    }
}

class AppRequestMetric(fields: Map<String, Any?>) : Table("AppRequestMetric", fields) {
    enum class ConnectionState { ESTABLISHED, REUSED, FAILED }

    class Builder : TableBuilder<Builder>() {
        fun setComponent(value: Any?) = put("component", value)
        fun setAppType(value: Any?) = put("appType", value)
        fun setAppVersion(value: Any?) = put("appVersion", value)
        fun setDeviceName(value: Any?) = put("deviceName", value)
        fun setOSVersion(value: Any?) = put("osVersion", value)
        fun setRequestMethod(value: Any?) = put("requestMethod", value)
        fun setRequestPayloadSize(value: Any?) = put("requestPayloadSize", value)
        fun setRequestContentType(value: Any?) = put("requestContentType", value)
        fun setRequestContentEncoding(value: Any?) = put("requestContentEncoding", value)
        fun setRequestAcceptEncoding(value: Any?) = put("requestAcceptEncoding", value)
        fun setProtocol(value: Any?) = put("protocol", value)
        fun setResponseCode(value: Any?) = put("responseCode", value)
        fun setResponseTime(value: Any?) = put("responseTime", value)
        fun setResponseContentType(value: Any?) = put("responseContentType", value)
        fun setResponseContentEncoding(value: Any?) = put("responseContentEncoding", value)
        fun setResponseAcceptEncoding(value: Any?) = put("responseAcceptEncoding", value)
        fun setResponsePayloadSize(value: Any?) = put("responsePayloadSize", value)
        fun setTlsVersion(value: Any?) = put("tlsVersion", value)
        fun setNetworkType(value: Any?) = put("networkType", value)
        fun setNetworkOperator(value: Any?) = put("networkOperator", value)
        fun setNetworkOperatorType(value: Any?) = put("networkOperatorType", value)
        fun setCountry(value: Any?) = put("country", value)
        fun setConnectTime(value: Any?) = put("connectTime", value)
        fun setResolveTime(value: Any?) = put("resolveTime", value)
        fun setErrorMessage(value: Any?) = put("errorMessage", value)
        fun setEdgeIpAddress(value: Any?) = put("edgeIpAddress", value)
        fun setRequestId(value: Any?) = put("requestId", value)
        fun setAkamaiRequestId(value: Any?) = put("akamaiRequestId", value)
        fun setAmazonTraceId(value: Any?) = put("amazonTraceId", value)
        fun setCloudflareTraceId(value: Any?) = put("cloudflareTraceId", value)
        fun setConnectionState(value: ConnectionState) = put("connectionState", value)
        fun setInternetConnected(value: Any?) = put("internetConnected", value)
        fun setIsCachedResposne(value: Any?) = put("isCachedResponse", value)
        fun setPageName(value: Any?) = put("pageName", value)
        fun setErrorContext(value: Any?) = put("errorContext", value)
        fun setErrorType(value: Any?) = put("errorType", value)
        fun setVpnActive(value: Any?) = put("vpnActive", value)
        fun setRemoteServerMetaData(value: AppRequestRemoteMetaData) = put("remoteServerMetaData", value)
        fun build() = AppRequestMetric(fields)
    }
}

class AuthMetrics(fields: Map<String, Any?>) : Table("AuthMetrics", fields) {
    class Builder : TableBuilder<Builder>() {
        fun setOsVersion(value: Any?) = put("osVersion", value)
        fun setDeviceName(value: Any?) = put("deviceName", value)
        fun setIsOauthFlowEnabled(value: Any?) = put("isOauthFlowEnabled", value)
        fun setIsUserLoggedIn(value: Any?) = put("isUserLoggedIn", value)
        fun setIsGuestUser(value: Any?) = put("isGuestUser", value)
        fun setOauthAccessTokenAvailable(value: Any?) = put("oauthAccessTokenAvailable", value)
        fun setOauthRefreshTokenAvailable(value: Any?) = put("oauthRefreshTokenAvailable", value)
        fun setIsWebTokenAvailable(value: Any?) = put("isWebTokenAvailable", value)
        fun setIsDynamicRenewToken(value: Any?) = put("isDynamicRenewToken", value)
        fun setTimestampNanos(value: Any?) = put("timestampNanos", value)
        fun setAccessTokenExpiryTime(value: Any?) = put("accessTokenExpiryTime", value)
    }
}

enum class EventName {
    BUILDING_CRONET_ENGINE, FALLBACK_EXCEPTION_HANDLING_CRONET_INTERCEPTOR, FETCH_CERT, PINNING_FAILED,
    PINNING_SUCCESS, RE_INIT_CLIENT_FAILED, RE_INIT_CLIENT_STARTED, RE_INIT_CLIENT_SUCCESS, SSL_EXCEPTION,
    SSL_EXCEPTION_RECEIVED
}

enum class NetworkEngineVariant {
    CRONET_ENGINE_WITH_PINNING, CRONET_ENGINE_WITHOUT_PINNING, OKHTTP_ENGINE_WITH_PINNING,
    OKHTTP_ENGINE_WITHOUT_PINNING
}

enum class PinningMechanism { CRONET_FLOW, NORMAL_FLOW }

enum class ProcessedCertVariant { CERT1_API, CERT2_API, CERT3_API }

enum class ReInitClientMechanism { CRONET_INIT, REFLECTION_INIT, REFLECTION_FAILURE_NON_PINNING_INIT }

enum class CertFetchMechanism { BLOCKING, NON_BLOCKING }

class SSLPinningMetric(fields: Map<String, Any?>) : Table("SSLPinningMetric", fields) {
    class Builder(
        eventName: EventName,
        isSSLPinningEnabled: Boolean,
        isCronetEnabled: Boolean,
        isPinningEnabled: Boolean,
    ) : TableBuilder<Builder>() {
        init {
            put("eventName", eventName)
            put("isSSLPinningEnabled", isSSLPinningEnabled)
            put("isCronetEnabled", isCronetEnabled)
            put("isPinningEnabled", isPinningEnabled)
        }

        fun setAppType(value: Any?) = put("appType", value)
        fun setAppVersion(value: Any?) = put("appVersion", value)
        fun setDeviceName(value: Any?) = put("deviceName", value)
        fun setOsVersion(value: Any?) = put("osVersion", value)
        fun setAppBlockerDisplayed(value: Any?) = put("appBlockerDisplayed", value)
        fun setTryAgainShown(value: Any?) = put("tryAgainShown", value)
        fun setCertApiSslFailCount(value: Any?) = put("certApiSslFailCount", value)
        fun setCertFetchMechanism(value: CertFetchMechanism) = put("certFetchMechanism", value)
        fun setNetworkEngineVariant(value: NetworkEngineVariant?) = put("networkEngineVariant", value)
        fun setPinningMechanism(value: PinningMechanism) = put("pinningMechanism", value)
        fun setProcessedCertVariant(value: ProcessedCertVariant) = put("processedCertVariant", value)
        fun setReInitClientMechanism(value: ReInitClientMechanism) = put("reInitClientMechanism", value)
        fun setReInitFailureReason(value: Any?) = put("reInitFailureReason", value)
        fun setReinitSuccess(value: Any?) = put("reinitSuccess", value)
        fun setTlsVersion(value: Any?) = put("tlsVersion", value)
        fun setEngineBuildFailed(value: Any?) = put("engineBuildFailed", value)
        fun setEngineBuildFailedReason(value: Any?) = put("engineBuildFailedReason", value)
        fun setFallbackExceptionType(value: Any?) = put("fallbackExceptionType", value)
        fun setFallbackHandlingExceptionStacktrace(value: Any?) = put("fallbackHandlingExceptionStacktrace", value)
        fun build() = SSLPinningMetric(fields)
    }
}
