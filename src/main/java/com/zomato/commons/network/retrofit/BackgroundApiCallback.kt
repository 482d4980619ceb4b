/*
 * Hands the response given to onResponseImpl to method on a GlobalScope coroutine, on
 * Dispatchers.Default, ignoring the Boolean it returns.
 */
package com.zomato.commons.network.retrofit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Response

abstract class BackgroundApiCallback<T>(val method: (Response<T?>) -> Boolean) : APICallback<T>() {
    override fun onResponseImpl(call: Call<T>?, response: Response<T?>) {
        GlobalScope.launch { method(response)}
    }
}
