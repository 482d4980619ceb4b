package com.zomato.commons.network.metrics.adapters

import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.metrics.models.NetworkEventTag
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.SkipCallbackExecutor
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.Executor

/**
 * Call adapter factory which is used with
 * [retrofit2.Retrofit] to wrap calls in a [NetworkEventCall] that notifies network event listeners
 *
 * @property callbackExecutor    The executor on which callbacks will be invoked.
 * When null, callbacks are invoked directly on the thread on which the
 * wrapped call delivers its result. Api functions annotated with
 * [retrofit2.SkipCallbackExecutor] never use the executor.
 */
class NetworkEventCallAdapterFactory(
    private val callbackExecutor: Executor? = null
) : CallAdapter.Factory() {
    override fun get(
        returnType: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {

        // Returning null lets Retrofit offer this return type to the next registered factory.
        if (getRawType(returnType) != Call::class.java) return null
        // A raw Call has no body type to resolve, so it fails here when the adapter is looked up
        // instead of later during a call.
        require(returnType is ParameterizedType) {
            "Call return type must be parameterized as Call<Foo> or Call<? extends Foo>"
        }
        // A local copy, so one annotated method does not clear the executor for the others.
        var callbackExecutor: Executor? = this.callbackExecutor

        // A single SkipCallbackExecutor annotation is enough to deliver callbacks on the thread
        // that delivers the result.
        for (annotation in annotations) {
            if (SkipCallbackExecutor::class.java.isInstance(annotation)) {
                callbackExecutor = null
                break
            }
        }

        return object : CallAdapter<Any, Call<*>> {
            override fun responseType(): Type {
                // Call<? extends Foo> resolves to Foo, the type handed to the converter.
                return getParameterUpperBound(0, returnType)
            }

            override fun adapt(call: Call<Any>): Call<*> {
                return NetworkEventCall(call, callbackExecutor)
            }
        }
    }

    /**
     * The NetworkEventCall class which essentially act as a wrapper to handle the
     * callbacks using a specified executor and hooks up NetworkEvents for the same
     */
    internal class NetworkEventCall(
        private val delegate: Call<Any>,
        private val executor: Executor? = null
    ) : Call<Any> {
        /**
         * The clone wraps the delegate's clone with the same executor, so a retried call still
         * reports events.
         */
        override fun clone(): Call<Any> {
            return NetworkEventCall(delegate.clone(), executor)
        }

        /**
         * Synchronous execution fires no end or failure events; only enqueue reports them.
         */
        override fun execute(): Response<Any> {
            return delegate.execute()
        }

        override fun isExecuted(): Boolean {
            return delegate.isExecuted
        }

        override fun cancel() {
            delegate.cancel()
        }

        override fun isCanceled(): Boolean {
            return delegate.isCanceled
        }

        override fun request(): Request {
            return delegate.request()
        }

        override fun timeout(): Timeout {
            return delegate.timeout()
        }

        override fun enqueue(callback: Callback<Any>) {
            delegate.enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    val networkEventRunnable = Runnable {
                        callback.onResponse(call, response)
                    }
                    // With an executor the callback is only queued, so the listener events below
                    // may fire before it runs; without one it finishes first.
                    if (executor != null) {
                        executor.execute(networkEventRunnable)
                    } else {
                        networkEventRunnable.run()
                    }
                    // Only requests tagged with a non-empty id are reported
                    val requestId = call.request()
                        .tag(NetworkEventTag::class)
                        ?.id
                        ?.takeIf { it.isNotEmpty() }
                        ?: return
                    val networkEventListener = NetworkConfigHolder.networkEventListener
                    // Response parsing end is always reported before call end.
                    networkEventListener?.onResponseParsingEnd(requestId, call.request())
                    networkEventListener?.onCallEnd(requestId, call.request())
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    val networkEventRunnable = Runnable {
                        callback.onFailure(call, t)
                    }
                    if (executor != null) {
                        executor.execute(networkEventRunnable)
                    } else {
                        networkEventRunnable.run()
                    }
                    // Only requests tagged with a non-empty id are reported
                    val requestId = call.request()
                        .tag(NetworkEventTag::class)
                        ?.id
                        ?.takeIf { it.isNotEmpty() }
                        ?: return
                    // Failures report only onCallFailure, never onCallEnd.
                    NetworkConfigHolder.networkEventListener?.onCallFailure(requestId, call.request())
                }
            })
        }
    }
}
