/*
 * Flags and counts for retries, Happy Eyeballs, Cronet, certificate pinning and curl logging,
 * supplied by the implementer.
 */
package com.zomato.commons.common

interface NetworkRemoteConfigsCallback {
    fun retryEnabled(): Boolean

    fun shouldEnableHappyEyeBalls(): Boolean

    fun getMaxRetryCount(): Int

    fun getBaseRetryBackoffTime(): Int

    fun getRetryAdapterEnabled(): Boolean

    fun isCronetDisabled(): Boolean

    fun isPinningDisabled(): Boolean

    fun shouldEnableCURLLogging(): Boolean

    fun shouldAddResponseToCurlLogger(): Boolean
}
