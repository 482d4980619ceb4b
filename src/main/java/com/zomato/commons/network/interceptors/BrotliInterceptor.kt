/*
 * Decodes Brotli- or gzip-encoded response bodies after the rest of the chain has run. It swaps in
 * a streaming decoder and strips the encoding and length headers, so callers read plain bytes.
 * Responses with any other Content-Encoding, or none, pass through untouched.
 */
package com.zomato.commons.network.interceptors

import com.zomato.commons.network.utils.HttpManagerConsts
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.GzipSource
import okio.buffer
import okio.source
import org.brotli.dec.BrotliInputStream

/**
 * A type of an interceptor that decodes response data with
 * `Content-Encoding: br` or `Content-Encoding: gzip` in response headers.
 */
class BrotliInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var response = chain.proceed(chain.request())

        if(response.body != null && response.header(HttpManagerConsts.CONTENT_ENCODING) != null) {
            val type = response.body?.contentType()

            // Only the exact values br and gzip match; a combined value such as "gzip, br" takes
            // the else branch and the response is returned still encoded.
            val source: BufferedSource = if (response.header(HttpManagerConsts.CONTENT_ENCODING) == "br") {
                BrotliInputStream(response.body?.byteStream()).source().buffer()
            } else if (response.header(HttpManagerConsts.CONTENT_ENCODING) == "gzip") {
                GzipSource(response.body!!.source()).buffer()
            } else {
                return response
            }

            // Length -1 marks the decoded size as unknown. Content-Length is removed below for the
            // same reason: it described the compressed bytes.
            val body = ResponseBody.create(type, -1, source)
            response = response
                .newBuilder()
                .removeHeader(HttpManagerConsts.CONTENT_ENCODING)
                .removeHeader(HttpManagerConsts.CONTENT_LENGTH)
                .body(body)
                .build()
        }

        return response
    }
}
