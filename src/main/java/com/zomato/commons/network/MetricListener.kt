/*
 * Times DNS lookup and TCP connection setup for each OkHttp call and stores the results in a map
 * that the caller supplies and shares across calls. getFactory hands OkHttp a factory that builds
 * one MetricListener per call, keyed by the request's full URL string. Each start event stores a
 * wall-clock timestamp in the call's CallMetric, and the matching end or failure event replaces it
 * with the elapsed milliseconds. Calls whose host NetworkUtils.isCdnCall accepts are skipped, so
 * they never get an entry. Because the key is the URL string, calls with an identical URL read and
 * write the same entry.
 */
package com.zomato.commons.network

import com.library.zomato.jumbo2.tables.AppRequestMetric
import com.zomato.commons.network.models.CallMetric
import com.zomato.commons.network.utils.NetworkUtils
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Protocol

/**
 * The constructor is private, so instances come only from the factory; callMetrics is the shared
 * map and callKey is this call's entry in it.
 */
class MetricListener private constructor(val callMetrics: ConcurrentHashMap<String, CallMetric>, val callKey: String) : EventListener() {

    /**
     * A start always creates the entry if it is missing, so the end event normally finds a
     * timestamp to subtract.
     */
    override fun dnsStart(call: Call, domainName: String) {
        val host: String = call.request().url.host
        if (!NetworkUtils.isCdnCall(host)) {
            markDnsStart(this)
        }
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        val host: String = call.request().url.host
        if (!NetworkUtils.isCdnCall(host)) {
            recordDnsEnd(this, inetAddressList)
        }
    }

    override fun connectStart(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy
    ) {
        val host: String = call.request().url.host
        if (!NetworkUtils.isCdnCall(host)) {
            markConnectStart(this)
        }
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        val host: String = call.request().url.host
        if (!NetworkUtils.isCdnCall(host)) {
            recordConnectEnd(this)
        }
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        val host: String = call.request().url.host
        if (!NetworkUtils.isCdnCall(host)) {
            recordConnectFailure(this)
        }
    }

    companion object {
        /**
         * Either updates the existing CallMetric in place or inserts a new one holding only the
         * start timestamp.
         */
        private fun markDnsStart(listener: MetricListener) {
            val currentTime = System.currentTimeMillis()
            if (listener.callMetrics.containsKey(listener.callKey)) {
                listener.callMetrics[listener.callKey]?.resolveTime = currentTime
            } else {
                listener.callMetrics[listener.callKey] = CallMetric(resolveTime = currentTime)
            }
        }

        // resolveTime holds the start timestamp until the lookup ends, then the elapsed time
        private fun recordDnsEnd(
            listener: MetricListener,
            inetAddressList: List<InetAddress>
        ) {
            val currentTime = System.currentTimeMillis()
            // With no prior start, the fallback is read after currentTime, so newRT comes out zero
            // or slightly negative rather than a real duration; otherwise a start at 1000 and an
            // end at 1045 give 45.
            val resolveTime =
                (listener.callMetrics[listener.callKey]?.resolveTime
                    ?: System.currentTimeMillis())
            val newRT = currentTime - resolveTime
            if (listener.callMetrics.containsKey(listener.callKey)) {
                listener.callMetrics[listener.callKey]?.apply {
                    this.resolveTime = newRT
                    // Only the first resolved address is kept, even when DNS returns several.
                    ipAddress = inetAddressList[0].hostAddress
                }
            } else {
                listener.callMetrics[listener.callKey] =
                    CallMetric(resolveTime = newRT, ipAddress = inetAddressList[0].hostAddress)
            }
        }

        /**
         * OkHttp may call connectStart again for another route, and each call overwrites
         * connectTime, so the stored duration covers only the latest attempt.
         */
        private fun markConnectStart(listener: MetricListener) {
            val currentTime = System.currentTimeMillis()
            if (listener.callMetrics.containsKey(listener.callKey)) {
                listener.callMetrics[listener.callKey]?.connectTime = currentTime
            } else {
                listener.callMetrics[listener.callKey] = CallMetric(connectTime = currentTime)
            }
        }

        // connectTime holds the start timestamp until the connection ends, then the elapsed time
        private fun recordConnectEnd(listener: MetricListener) {
            val currentTime = System.currentTimeMillis()
            // Same fallback as the DNS path: a missing start gives a duration of about zero.
            val connectTime =
                (listener.callMetrics[listener.callKey]?.connectTime
                    ?: System.currentTimeMillis())
            val newCT = currentTime - connectTime
            if (listener.callMetrics.containsKey(listener.callKey)) {
                listener.callMetrics[listener.callKey]?.apply {
                    this.connectTime = newCT
                    this.connectionState = AppRequestMetric.ConnectionState.ESTABLISHED
                }
            } else {
                listener.callMetrics[listener.callKey] = CallMetric(
                    connectTime = newCT,
                    connectionState = AppRequestMetric.ConnectionState.ESTABLISHED
                )
            }
        }

        /**
         * Mirrors recordConnectEnd but marks the state FAILED, so a later successful attempt on
         * another route can still move it to ESTABLISHED.
         */
        private fun recordConnectFailure(listener: MetricListener) {
            val currentTime = System.currentTimeMillis()
            val connectTime =
                (listener.callMetrics[listener.callKey]?.connectTime
                    ?: System.currentTimeMillis())
            val newCT = currentTime - connectTime
            if (listener.callMetrics.containsKey(listener.callKey)) {
                listener.callMetrics[listener.callKey]?.apply {
                    this.connectTime = newCT
                    this.connectionState = AppRequestMetric.ConnectionState.FAILED
                }
            } else {
                listener.callMetrics[listener.callKey] = CallMetric(
                    connectTime = newCT,
                    connectionState = AppRequestMetric.ConnectionState.FAILED
                )
            }
        }

        /**
         * The key is the whole URL, query string included, so the same path with different
         * parameters gets separate entries.
         */
        private fun createListener(callMetrics: ConcurrentHashMap<String, CallMetric>, call: Call): EventListener {
            return MetricListener(callMetrics, call.request().url.toString())
        }

        /**
         * Every listener built by this factory writes into the same callMetrics instance, which is
         * why a ConcurrentHashMap is required.
         */
        fun getFactory(callMetrics: ConcurrentHashMap<String, CallMetric>): EventListener.Factory {
            return EventListener.Factory { call ->
                createListener(
                    callMetrics,
                    call
                )
            }
        }
    }
}
