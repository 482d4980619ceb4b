package com.zomato.commons.network.utils

import okhttp3.Request
import okio.Buffer
import okio.buffer

internal fun join(delimiter: CharSequence?, tokens: Iterable<Any?>): String {
    val sb = StringBuilder()
    var firstTime = true
    for (token in tokens) {
        // The delimiter goes before every token but the first, so no tokens gives an empty string.
        if (firstTime) firstTime = false else sb.append(delimiter)
        sb.append(token)
    }
    return sb.toString()
}

/**
 * The request as one curl command line: its method, headers, body (at most [bodyLimit] bytes) and
 * URL.
 */
class CurlBuilder(private val request: Request, private val bodyLimit: Long = 1024L * 1024L) {

    fun build(): String {
        val parts = mutableListOf<Any?>("curl", "-X", request.method)
        val body = request.body
        val contentType = body?.contentType()
        if (contentType != null && request.header(HttpManagerConsts.CONTENT_TYPE) == null) {
            parts.addAll(listOf("-H", quote("Content-Type: $contentType")))
        }
        for ((name, value) in request.headers) {
            parts.addAll(listOf("-H", quote("$name: $value")))
        }
        if (body != null) {
            val buffer = Buffer()
            val sink = LimitedSink(buffer, bodyLimit).buffer()
            body.writeTo(sink)
            sink.flush()
            parts.addAll(listOf("-d", quote(buffer.readUtf8())))
        }
        parts.add(quote(request.url.toString()))
        return join(" ", parts)
    }

    // Single quotes keep the shell from expanding anything; a quote inside is closed and reopened.
    private fun quote(text: String) = "'" + text.replace("'", "'\\''") + "'"
}
