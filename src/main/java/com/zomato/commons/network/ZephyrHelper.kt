/*
 * Builds an in-memory key store with one key entry from zephyrSSLData and turns it into key
 * managers. Those are paired with the platform's default X509 trust manager in a new TLS context,
 * whose socket factory is set on the builder, so its clients can present the chain when a server
 * asks.
 */
package com.zomato.commons.network

import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Makes a client present the Zephyr client certificate: TLS with the configured certificate chain
 * and private key, and the platform's trusted certificates.
 */
object ZephyrHelper {

    fun setSSLSocketFactory(builder: OkHttpClient.Builder, zephyrSSLData: ZephyrSSLData) {
        val password = CharArray(0)
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            // The data's first alias names the entry, or "zephyr" when the list is empty.
            val alias = zephyrSSLData.aliases.firstOrNull() ?: "zephyr"
            setKeyEntry(alias, zephyrSSLData.privateKey, password, zephyrSSLData.certificates)
        }
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // Reads the key with the same password array it was stored under; the two have to match
        // for init to succeed.
        keyManagerFactory.init(keyStore, password)
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        // first() throws when the factory offers no X509 trust manager.
        val trustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagerFactory.keyManagers, arrayOf(trustManager), null)
        builder.sslSocketFactory(sslContext.socketFactory, trustManager)
    }
}
