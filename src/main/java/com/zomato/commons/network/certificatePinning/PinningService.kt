/*
 * Retrofit interface that fetches a pinning response from three fixed URLs. Each URL is offered
 * both as a suspend function and as a Call, and because the @GET values are absolute, any Retrofit
 * base URL is ignored.
 */
package com.zomato.commons.network.certificatePinning

import retrofit2.Call
import retrofit2.http.GET

interface PinningService {

    @GET(CERT1)
    suspend fun getSSLPinningResponseForCert1(): SSLPinningResponse?

    @GET(CERT2)
    suspend fun getSSLPinningResponseForCert2(): SSLPinningResponse?

    @GET(CERT3)
    suspend fun getSSLPinningResponseForCert3(): SSLPinningResponse?

    @GET(CERT1)
    fun getSS1(): Call<SSLPinningResponse?>

    @GET(CERT2)
    fun getSS2(): Call<SSLPinningResponse?>

    @GET(CERT3)
    fun getSS3(): Call<SSLPinningResponse?>

    companion object {
        const val CERT1 = "https://cert1.service.example/"
        const val CERT2 = "https://cert2.service.example/"
        const val CERT3 = "https://cert3.service.example/"
    }
}
