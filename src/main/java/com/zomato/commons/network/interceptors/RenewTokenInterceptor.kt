/*
 * One check per request, made on the chain's thread before the request continues.
 */
package com.zomato.commons.network.interceptors

import com.zomato.commons.network.HttpManagerUtils
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.utils.OauthNetworkUtil
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Renews the session when the stored access token is due (OauthNetworkUtil.shouldRenewAccessToken).
 * With the dynamic renew flow on, the communicator's token-refresh interceptor, which runs after
 * this one, renews it. With the flow off there is nothing to renew it with here, so the
 * communicator is told that authentication failed, which opens login. The call itself goes on
 * unchanged.
 */
class RenewTokenInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The flow flag is tested first, so shouldRenewAccessToken is not consulted while the
        // dynamic flow is on. Every call made while a renewal is due reports again.
        if (!NetworkConfigHolder.isDynamicOAuthRenewTokenFlowEnabled() && OauthNetworkUtil.shouldRenewAccessToken()) {
            HttpManagerUtils.onNetworkCallAuthenticationFailed()
        }
        return chain.proceed(chain.request())
    }
}
