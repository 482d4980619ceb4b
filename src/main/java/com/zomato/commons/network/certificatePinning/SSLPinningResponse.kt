/*
 * Gson model of the pinning reply: servers under "servers" and a flag under "ssl_pinning", which
 * defaults to true.
 */
package com.zomato.commons.network.certificatePinning

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class SSLPinningResponse(
    @Expose @SerializedName("servers") val servers: ArrayList<SSLPinningServers>? = null,
    @Expose @SerializedName("ssl_pinning") val sslPinning: Boolean? = true
) : Serializable
