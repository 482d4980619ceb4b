/*
 * Retrofit asks get once per service method and keeps the adapter, so the @Retry check and
 * NetworkConfigHolder.retryEnabled are read when the method is first used, not per call. Each
 * adapted Call is an OrionCall that forwards everything to the real call except enqueue, which
 * wraps the callback.
 */
package com.zomato.commons.network.retrofit

import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.Retry
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.Executor
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Adapts Call<T> service methods so that enqueued calls go through OrionAdaptedCallback: retried
 * with backoff when the method carries Retry and retry is enabled, and answered on the executor.
 */
class OrionCallAdapterFactory(private val TAG: String, private val executor: Executor? = null) :
    CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Null tells Retrofit to try the next factory, as for a LiveData return type or a raw Call
        // without a type argument.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) {
            return null
        }
        // Call<? extends Dish> gives Dish.
        val responseType = getParameterUpperBound(0, returnType)
        val retryEnabled = isAnnotationPresent(annotations, Retry::class.java) && NetworkConfigHolder.retryEnabled
        return object : CallAdapter<Any, Call<Any>> {
            override fun responseType(): Type = responseType

            override fun adapt(call: Call<Any>): Call<Any> = OrionCall(call, retryEnabled)
        }
    }

    private inner class OrionCall(private val delegate: Call<Any>, private val retryEnabled: Boolean) : Call<Any> {
        override fun enqueue(callback: Callback<Any>) =
            delegate.enqueue(OrionAdaptedCallback(TAG, delegate, callback, executor, retryEnabled))

        /**
         * execute bypasses OrionAdaptedCallback, so synchronous calls get neither retry nor the
         * executor.
         */
        override fun execute(): Response<Any> = delegate.execute()

        /**
         * A clone keeps the retry decision and wraps a fresh delegate.
         */
        override fun clone(): Call<Any> = OrionCall(delegate.clone(), retryEnabled)

        override fun isExecuted(): Boolean = delegate.isExecuted

        override fun cancel() = delegate.cancel()

        override fun isCanceled(): Boolean = delegate.isCanceled

        override fun request(): Request = delegate.request()

        override fun timeout(): Timeout = delegate.timeout()
    }

    companion object {
        @JvmStatic
        fun isAnnotationPresent(annotations: Array<Annotation>, annotationClass: Class<out Annotation>): Boolean =
            annotations.any { annotationClass.isInstance(it) }
    }
}
