/*
 * Retrofit's adapt wraps each Call in a LiveData of its own. The callback posts from whatever
 * thread the response arrives on, and no executor is passed to OrionAdaptedCallback.
 */
package com.zomato.commons.network.retrofit

import androidx.lifecycle.LiveData
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Runs the call once, when its LiveData first becomes active, through OrionAdaptedCallback (which
 * retries when [retry] is set), and posts the outcome as an ApiResponse.
 */
class LiveDataCallAdapter(
    private val TAG: String,
    private val responseType: Type,
    private val retry: Boolean,
) : CallAdapter<Any, LiveData<ApiResponse<Any>>> {

    override fun responseType(): Type = responseType

    override fun adapt(call: Call<Any>): LiveData<ApiResponse<Any>> = object : LiveData<ApiResponse<Any>>() {
        private val started = AtomicBoolean(false)

        override fun onActive() {
            // compareAndSet lets the first activation start the call. Later activations, such as
            // an observer coming back, just receive the last posted value.
            if (!started.compareAndSet(false, true)) return
            val callback = object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // A non-2xx reply such as 404 becomes Error(HttpException), whose code() is
                    // 404.
                    postValue(if (response.isSuccessful) ApiResponse.Success(response.body()) else ApiResponse.Error(HttpException(response)))
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    postValue(ApiResponse.Error(t))
                }
            }
            call.enqueue(OrionAdaptedCallback(TAG, call, callback, null, retry))
        }
    }
}
