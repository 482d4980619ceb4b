package com.zomato.commons.network.certificatePinning

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

/**
 * The pins of one domain: the sha256 keys with their expiry, and whether its subdomains are pinned
 * too.
 */
data class SSLPinningServers(
    @Expose @SerializedName("domain") val domain: String? = null,
    @Expose @SerializedName("sha256") val sha256: ArrayList<CertDetails>? = null,
    @Expose @SerializedName("allow_all_subdomains") val allowAllSubdomains: Boolean? = null
) : Serializable
