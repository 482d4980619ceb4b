/*
 * Wraps a Retrofit Callback to retry failed calls and to deliver results on an optional Executor.
 * A response goes to the wrapped callback, turned into an IOException failure if the call was
 * cancelled. On an UnknownHostException with retry enabled and attempts left, it sleeps with
 * exponential backoff, sends a JEvent and enqueues a clone of the original call with itself as
 * callback, so retryCount carries across attempts. Other failures, and any failure once retries
 * run out, go to the wrapped callback.
 */
package com.zomato.commons.network.retrofit

import com.library.zomato.jumbo2.tables.JEvent
import com.zomato.commons.network.NetworkConfigHolder

import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

import kotlin.math.pow

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrionAdaptedCallback<T>(
        private val TAG: String,
        private val actualCall: Call<T>,
        private val actualCallback: Callback<T>,
        private val executor: Executor? = null,
        private val retryEnabled: Boolean
) : Callback<T> {

    private var retryCount = 0
    private val backoffMultiplier: Float = 2.0F
    private val retryAttemptedEvent = "network_kit_retry_attempted"
    private val retryExhaustedEvent = "network_kit_retry_exhausted"

    override fun onResponse(call: Call<T>, response: Response<T>) {
        // execute returns Unit, so the elvis branch runs only when executor is null, delivering on
        // the calling thread.
        executor?.execute {
            deliverResponse(this, call, response)
        } ?: when {
            call.isCanceled -> actualCallback.onFailure(call, IOException("Cancelled"))
            else -> actualCallback.onResponse(call, response)
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {

        // retryCount counts the retries already made. With a max of 3, counts 0 to 2 retry and
        // count 3 is exhausted, so at most max retries happen. A max of 0 never retries.
        val isRetryExhausted = retryCount >= NetworkConfigHolder.getMaxRetryCount()

        if (isRetryExhausted) {
            // Sent on every failure once the limit is reached, whatever the exception type.
            JEvent.newBuilder()
                    .withEname(retryExhaustedEvent)
                    .withVar1(TAG)
                    .withVar2(call.request().url.encodedPath)
                    .sendToJumbo()
        }

        if (retryEnabled && !isRetryExhausted && t is UnknownHostException) {
            retryCount++
            // exponential backoff
            val sleepTime =
                    (NetworkConfigHolder.getBaseRetryBackoffTime().toFloat() * backoffMultiplier.toDouble()
                            .pow(retryCount.toDouble()).toFloat()).toLong()
            // Blocks whichever thread invoked onFailure for the full delay.
            TimeUnit.MILLISECONDS.sleep(sleepTime)
            JEvent.newBuilder()
                    .withEname(retryAttemptedEvent)
                    .withVar1(retryCount.toString())
                    .withVar2(actualCall.request().url.encodedPath)
                    .sendToJumbo()
            // A Retrofit Call can run only once, so a clone is enqueued instead.
            actualCall.clone().enqueue(this)
        } else {
            executor?.execute { deliverFailure(this, call, t) } ?: actualCallback.onFailure(call, t)
        }

    }

    companion object {
        private fun <T> deliverResponse(
                callback: OrionAdaptedCallback<T>,
                call: Call<T>,
                response: Response<T>
        ) {
            when {
                call.isCanceled -> callback.actualCallback.onFailure(call, IOException("Cancelled"))
                else -> callback.actualCallback.onResponse(call, response)
            }
        }

        private fun <T> deliverFailure(callback: OrionAdaptedCallback<T>, call: Call<T>, e: Throwable) {
            callback.actualCallback.onFailure(call, e)
        }
    }
}
