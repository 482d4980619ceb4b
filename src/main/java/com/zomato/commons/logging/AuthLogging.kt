/*
 * Builds an AuthMetrics record of the device and the current login and token state. Each read of
 * authMetricsBuilder returns a new builder filled at that moment, so callers get a fresh snapshot
 * with its own nanoTime timestamp, and they can still set more fields before building.
 */
package com.zomato.commons.logging

import android.os.Build
import com.library.zomato.jumbo2.tables.AuthMetrics
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.utils.OauthNetworkUtil

object AuthLogging {

    @JvmStatic
    val authMetricsBuilder: AuthMetrics.Builder
        get() = AuthMetrics.Builder()
            .setOsVersion(Build.VERSION.SDK_INT.toString())
            .setDeviceName(Build.MANUFACTURER + " " + Build.MODEL)
            .setIsOauthFlowEnabled(OauthNetworkUtil.isOauthEnabled())
            .setIsUserLoggedIn(OauthNetworkUtil.isUserLoggedIn())
            .setIsGuestUser(OauthNetworkUtil.isGuestLogin())
            .setOauthAccessTokenAvailable(!OauthNetworkUtil.isAccessTokenEmpty())
            .setOauthRefreshTokenAvailable(!OauthNetworkUtil.isRenewEmpty())
            .setIsWebTokenAvailable(!OauthNetworkUtil.isOldTokenEmpty())
            .setIsDynamicRenewToken(NetworkConfigHolder.isDynamicOAuthRenewTokenFlowEnabled())
            .setTimestampNanos(System.nanoTime())
            .setAccessTokenExpiryTime(
                runCatching { OauthNetworkUtil.getTokenExpiryTime().toLong() }.getOrNull()
            )
}
