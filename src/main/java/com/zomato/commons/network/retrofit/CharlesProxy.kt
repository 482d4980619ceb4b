/*
 * Sets an HTTP proxy at proxyData's host and port. The builder's TLS setup is replaced by one that
 * trusts a key store holding only proxyData.certificate, and the builder is returned for chaining.
 */
package com.zomato.commons.network.retrofit

import java.net.InetSocketAddress
import java.net.Proxy
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Routes the client through the Charles proxy and trusts the proxy's certificate, which signs
 * what the proxy serves.
 */
fun OkHttpClient.Builder.charlesProxy(proxyData: CharlesProxyData): OkHttpClient.Builder {
    proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyData.hostName, proxyData.port)))
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        load(null, null)
        setCertificateEntry(proxyData.alias, proxyData.certificate)
    }
    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // Platform certificates are not in this store, so a server certificate not signed through the
    // proxy's certificate fails the handshake.
    trustManagerFactory.init(keyStore)
    val trustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, arrayOf(trustManager), null)
    return sslSocketFactory(sslContext.socketFactory, trustManager)
}
