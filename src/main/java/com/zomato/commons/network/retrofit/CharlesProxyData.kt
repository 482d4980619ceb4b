/*
 * Groups a proxy host, port, certificate and the alias naming it.
 */
package com.zomato.commons.network.retrofit

import java.security.cert.Certificate

data class CharlesProxyData(
    val hostName: String,
    val port: Int,
    val certificate: Certificate,
    val alias: String
)
