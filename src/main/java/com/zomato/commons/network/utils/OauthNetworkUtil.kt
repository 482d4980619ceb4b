/*
 * Reads and clears login and token state kept in BasePreferencesManager under fixed keys. A user
 * counts as logged in when a non-zero uid and an access token are stored. Which token is checked,
 * zomato_access_token or the older access_token, depends on whether the network communicator
 * reports web token flows as disabled. shouldMigrate and shouldRenewAccessToken combine these
 * getters to decide when to move to the newer token or renew it.
 */
package com.zomato.commons.network.utils

import com.zomato.commons.helpers.BasePreferencesManager
import com.zomato.commons.network.NetworkConfigHolder

object OauthNetworkUtil {

    fun isUserLoggedIn(): Boolean {
        // Only an explicit false picks the newer token. A null communicator or a true result falls
        // back to the old access_token.
        return if (NetworkConfigHolder.networkCommunicator?.isWebTokenFlowsEnabled() == false) {
            getZomatoAccessToken().isNotEmpty() && !isUserIdEmpty()
        } else {
            getOldAccessToken().isNotEmpty() && !isUserIdEmpty()
        }
    }

    fun shouldMigrate(): Boolean {
        return getZomatoAccessToken().isEmpty() && isOauthEnabled() &&
                getOldAccessToken().isNotEmpty() && !isUserIdEmpty()
    }

    fun isUserIdEmpty(): Boolean {
        // A stored uid of 0, or no uid at all, counts as no user.
        return BasePreferencesManager.getInt("uid", 0) == 0
    }

    fun resetUserId() {
        BasePreferencesManager.putInt("uid", 0)
    }

    fun isGuestLogin(): Boolean {
        val accessUuid = BasePreferencesManager.getString("access_uuid", "")
        return !accessUuid.isNullOrEmpty()
    }

    fun shouldRenewAccessToken(): Boolean {
        if (!isUserLoggedIn()) {
            // No need to perform further checks to reduce the overhead
            return false
        }

        // A last-updated time later than now forces a renewal.
        if (getZomatoAccessToken().isNotEmpty() &&
            BasePreferencesManager.getLong("token_last_updated_at", 0) > System.currentTimeMillis()
        ) {
            return true
        }

        val timeMillisecondsInOneHour = (1000 * 60 * 60)

        if (getZomatoAccessToken().isNotEmpty() &&
            getTokenExpiryTime().isNotEmpty() &&
            (getTokenExpiryTime().toLong() * 1000 - System.currentTimeMillis()) <= timeMillisecondsInOneHour
        ) {
            return true
        }

        return false
    }

    fun getOldAccessToken() = BasePreferencesManager.getString("access_token", "")

    fun getZomatoAccessToken() = BasePreferencesManager.getString("zomato_access_token", "")

    fun getZomatoRefreshToken() = BasePreferencesManager.getString("zomato_refresh_token", "")

    fun getTokenExpiryTime() = BasePreferencesManager.getString("token_expires_at", "")

    fun clearZomatoAccessToken() {
        BasePreferencesManager.putString("zomato_access_token", "")
        BasePreferencesManager.putString("zomato_refresh_token", "")
        BasePreferencesManager.putString("token_expires_at", "")
        BasePreferencesManager.putString("access_token_type", "")
        BasePreferencesManager.putLong("token_last_updated_at", 0)
    }

    fun isOauthEnabled(): Boolean {
        return BasePreferencesManager.getBoolean("oauth_enabled", false)
    }

    fun isRenewEmpty(): Boolean = getZomatoRefreshToken().isNullOrEmpty()

    fun isAccessTokenEmpty(): Boolean = getZomatoAccessToken().isNullOrEmpty()

    fun isOldTokenEmpty(): Boolean = getOldAccessToken().isNullOrEmpty()

    fun getZomatoClientId(TAG: String): String {
        return if (NetworkConfigHolder.isTestBuild(TAG))
            "YOUR_TEST_CLIENT_ID"
        else
            "YOUR_CLIENT_ID"
    }
}
