/*
 * Re-sends a request that fails with UnknownHostException, but only for Retrofit calls whose
 * service method is annotated with Retry, and only while the attempt count stays within
 * maxRetryCount. Attempts after the first are reported as retry events, and the calling thread
 * sleeps with exponential backoff between tries. Any other failure, or running out of retries,
 * rethrows the exception unchanged.
 */
package com.zomato.commons.network.interceptors

import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.JEvent
import com.zomato.commons.network.Retry
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation

/**
 * Retries calls whose service method carries [Retry] when they fail with an
 * [UnknownHostException], waiting with exponential backoff between attempts.
 */
class RetryInterceptor(val maxRetryCount: Long = 0, val baseBackoffTime: Long = 0): Interceptor {
        private val retryAttemptedEvent = "network_kit_retry_attempted"
        private val retryExhaustedEvent = "network_kit_retry_exhausted"
        private val backoffMultiplier  = 2f

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // Retrofit tags each request with an Invocation. A request without one gives a null
            // method, so it is never retried.
            val method = request.tag(Invocation::class.java)?.method()
            val retryAnnotation =method?.getAnnotation(Retry::class.java)
            var retryCount = 0
            val path = request.url.encodedPath
            var isInternetIssue: Boolean

            while (true) {
                retryCount++
                val failure: Exception = try {
                    if (retryCount > 1) {
                        // var1 carries the retry number, 1 on the second attempt, and var2 carries
                        // the encoded path.
                        Jumbo.sendToJumbo(
                            JEvent.newBuilder().withEname(retryAttemptedEvent)
                                .withVar1((retryCount - 1).toString())
                                .withVar2(path)
                                .build()
                        )
                    }
                    // A successful proceed returns at once. Only Exception subclasses are caught;
                    // other Throwables propagate.
                    return chain.proceed(request)
                } catch (exception: Exception) {
                    exception
                }

                // retryCount - 1 retries have run; with the default maxRetryCount of 0, the first
                // failure already counts as exhausted. The exhausted event is sent even when retry
                // is disabled.
                if (retryCount > maxRetryCount) {
                    Jumbo.sendToJumbo(JEvent.newBuilder().withEname(retryExhaustedEvent).build())
                    isInternetIssue = false
                } else {
                    isInternetIssue = failure is UnknownHostException
                }

                if (!isInternetIssue || retryAnnotation == null) {
                    throw failure
                }

                // Waits baseBackoffTime * 2^retryCount milliseconds. With base 100 and
                // maxRetryCount 3, the waits are 200, 400 and 800 ms, and the fourth failure is
                // thrown.
                val timeToSleep = baseBackoffTime * backoffMultiplier.pow(retryCount)
                TimeUnit.MILLISECONDS.sleep(timeToSleep.toLong())
            }

        }

    }
