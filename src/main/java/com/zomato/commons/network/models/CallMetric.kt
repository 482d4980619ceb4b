/*
 * Mutable holder for one call's timings, resolved IP and connection state, defaulting to zero,
 * empty and ESTABLISHED.
 */
package com.zomato.commons.network.models

import com.library.zomato.jumbo2.tables.AppRequestMetric

data class CallMetric(
        var connectTime: Long = 0L,
        var resolveTime: Long = 0L,
        var ipAddress: String = "",
        var connectionState: AppRequestMetric.ConnectionState = AppRequestMetric.ConnectionState.ESTABLISHED,
        var responseTime: Long = 0L
) {
    /**
     * Leaves out ipAddress and connectionState.
     */
    override fun toString(): String {
        return "connectTime : $connectTime ,  resolveTime : $resolveTime , responseTime : $responseTime"
    }
}
