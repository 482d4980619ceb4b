package com.zomato.commons.network.metrics.call

import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.metrics.models.NetworkEventTag
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A Call.Factory to create a Call per Request instance and
 * assign it a tag and invoke appropriate NetworkEvent callbacks
 * @param client an OkHttpClient object
 */
class NetworkEventCallFactory(val client: OkHttpClient) : Call.Factory {
    override fun newCall(request: Request): Call {
        // A fresh tag per request; the interceptors and the call adapter read its id back from the
        // built request.
        val networkEventTag = NetworkEventTag()
        @Suppress("UsePropertyAccessSyntax")
        val networkEventRequest = request.newBuilder()
            .tag(NetworkEventTag::class, networkEventTag)
            .build()
        // Listeners receive the untagged original request, while the client runs the tagged copy.
        NetworkConfigHolder.networkEventListener?.onCallStart(networkEventTag.id, request)
        NetworkConfigHolder.networkEventListener?.onRequestParsingStart(networkEventTag.id, request)
        return client.newCall(networkEventRequest)
    }
}
