/*
 * OkHttp interceptor that passes every response to registered listeners before returning it up the
 * chain.
 */
package com.zomato.commons.network

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Interceptor
import okhttp3.Response

object ResponseInterceptor : Interceptor {

    /**
     * Copy-on-write storage lets listeners be added or removed while intercept is looping, since
     * each loop walks a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<ResponseListener>()

    fun getList(): CopyOnWriteArrayList<ResponseListener> {
        return listeners
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // The listeners run on the thread that runs the chain, and they run before the caller gets
        // the response.
        val response = chain.proceed(chain.request())
        for (listener in listeners) {
            listener.onResponse(response)
        }
        return response
    }

    /**
     * A null listener returns null, not false. Duplicates are kept, so a listener added twice is
     * called twice, and one remove drops only its first entry.
     */
    fun addResponseListener(listener: ResponseListener?): Boolean? {
        return if (listener == null) null else listeners.add(listener)
    }

    fun removeResponseListener(listener: ResponseListener?): Boolean? {
        return if (listener == null) null else listeners.remove(listener)
    }
}
