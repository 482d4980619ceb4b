/*
 * Wraps a random UUID string that is attached as a Request tag and read back through the extension
 * properties below.
 */
package com.zomato.commons.network.metrics.models

import java.io.Serializable
import java.util.UUID

import okhttp3.Request

import retrofit2.Call

data class NetworkEventTag(val id: String = UUID.randomUUID().toString()) : Serializable {
    companion object {
        inline val Call<Any>.networkEventId: String?
            get() = this.request().networkEventId

        inline val Request.networkEventId: String?
            get() = this.tag<NetworkEventTag>()?.let {
                // An absent tag and an empty id both yield null.
                if (it.id.isNotEmpty()) it.id else null
            }
    }
}
