/*
 * An OkHttp interceptor that lets each call complete, then checks whether the Retrofit service
 * method carries the CurlLogger annotation and reports the request as API_CURL debug events. When
 * enabled, the response body is buffered and copied on the calling thread. A GlobalScope coroutine
 * on the IO dispatcher then builds a curl command, gzips it with compress, turns the bytes into
 * JSON with Gson and sends them with the URL and, if wanted, the compressed body. Each path marks
 * its event through var1, and the response from chain.proceed is handed back unchanged.
 */
package com.zomato.commons.network.interceptors

import android.text.SpannableString

import com.google.gson.JsonParser
import com.library.zomato.jumbo2.tables.AppDebugEventsTracking
import com.zomato.commons.events.NetworkAppDebugEventsName
import com.zomato.commons.network.BaseGsonParser
import com.zomato.commons.network.CurlLogger
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.utils.CurlBuilder

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Interceptor
import okhttp3.Response

import retrofit2.Invocation

/**
 * logTag is only used to pick the Gson instance from BaseGsonParser.getGson when compressed bytes
 * are turned into JSON.
 */
class CurlLoggerInterceptor(
    val logTag: String
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // Retrofit tags the requests it builds with an Invocation, so requests made without
        // Retrofit get null here and end in the NOT_ENTERED_LOGGING_FLOW branch.
        val invocation: Invocation? = request.tag(Invocation::class.java)
        val curlLogger = invocation?.method()?.getAnnotation(CurlLogger::class.java)
        if (curlLogger != null) {
            AppDebugEventsTracking.builder
                .setEventName(NetworkAppDebugEventsName.API_CURL)
                .setMetaData(mapOf(
                    "var1" to "ENTERED_LOGGING_FLOW",
                    "var2" to request.url.toString()
                ))
                .sendToJumbo()
            try {

                // Both the annotation flag and the network communicator must agree; a null
                // communicator counts as a refusal.
                var shouldLogResponseBody = curlLogger.shouldLogResponseBody &&
                        NetworkConfigHolder.networkCommunicator?.shouldAddResponseToCurlLogger() == true

                var responseBody: String? = null

                if (shouldLogResponseBody) {
                    try {
                        // The body is read here, before the coroutine starts, because the same
                        // response is returned to the caller, who will consume it.
                        responseBody = readResponseBody(response)
                        // The body stays marked for logging only when it does not parse as JSON
                        shouldLogResponseBody = try {
                            JsonParser.parseString(responseBody)
                            false
                        } catch (e: Exception) {
                            true
                        }
                    } catch (e: Exception) {
                        // If reading fails, the flag stays true but responseBody stays null, so
                        // the isNullOrEmpty check in the coroutine skips the body and var3 is sent
                        // as an empty string.
                        NetworkConfigHolder.networkCommunicator?.logAndPrintException(
                            CurlLoggerResponseBodyException(e)
                        )
                    }

                }

                // launch returns at once, so the surrounding try cannot see failures inside the
                // coroutine; this handler reports them instead.
                val coroutineExceptionHandler = object : CoroutineExceptionHandler {
                    override val key: CoroutineContext.Key<*> =
                        CoroutineExceptionHandler

                    override fun handleException(
                        context: CoroutineContext,
                        exception: Throwable
                    ) {
                        // Cancellations and unknown-host failures are dropped without logging or
                        // an event.
                        if (exception !is CancellationException && exception !is UnknownHostException) {
                            NetworkConfigHolder.networkCommunicator?.logAndPrintException(
                                exception
                            )
                            // The command is rebuilt here because the one built inside the
                            // coroutine is not in scope.
                            val curlCommand = CurlBuilder(request).build()
                            AppDebugEventsTracking.builder
                                .setEventName(NetworkAppDebugEventsName.API_CURL)
                                .setMetaData(mapOf(
                                    "var1" to "EXCEPTION_COROUTINE",
                                    "var2" to request.url.toString(),
                                    "var3" to exception.stackTraceToString(),
                                    "var4" to curlCommand
                                ))
                                .sendToJumbo()
                        }
                    }
                }

                // The interceptor does not wait for this job; the coroutine captures request,
                // responseBody and shouldLogResponseBody as they stand when it is launched.
                GlobalScope.launch(Dispatchers.IO + coroutineExceptionHandler) {
                    AppDebugEventsTracking.builder
                        .setEventName(NetworkAppDebugEventsName.API_CURL)
                        .setMetaData(mapOf(
                            "var1" to "ENTERED_LOGGING_FLOW_MECHANISM",
                            "var2" to request.url.toString()
                        ))
                        .sendToJumbo()
                    val curlCommand = CurlBuilder(request).build()
                    val compressedData = compress(curlCommand)
                    if (compressedData != null) {
                        // Gson writes a ByteArray as a JSON array of signed numbers, so a gzip
                        // stream starting with bytes 0x1f 0x8b shows up as [31,-117,...].
                        val curlCommandCompressed = BaseGsonParser.getGson(logTag).toJson(
                            compressedData
                        )

                        // Stays an empty string when no body is logged; becomes null after a
                        // compression failure, so var3 then carries the text "null".
                        var responseBodyCompressed: String? = ""

                        try {
                            if (shouldLogResponseBody) {
                                if (!responseBody.isNullOrEmpty()) {
                                    // Newlines, tabs and every space are stripped, including
                                    // spaces inside string values, so the logged body is not
                                    // byte-for-byte the original.
                                    responseBody = responseBody?.replace("\n", "")
                                    responseBody = responseBody?.replace("\t", "")
                                    responseBody = responseBody?.replace(" ", "")
                                    // compress can return null, and Gson turns null into the text
                                    // "null", which is then sent as var3.
                                    val compressedResponseData = compress(responseBody!!)
                                    responseBodyCompressed = BaseGsonParser.getGson(logTag).toJson(
                                        compressedResponseData
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            NetworkConfigHolder.networkCommunicator?.logAndPrintException(
                                CurlLoggerResponseCompressionException(e)
                            )
                            responseBodyCompressed = null
                        }

                        AppDebugEventsTracking.builder
                            .setEventName(NetworkAppDebugEventsName.API_CURL)
                            .setMetaData(mapOf(
                                "var1" to curlCommandCompressed,
                                "var2" to request.url.toString(),
                                "var3" to responseBodyCompressed.toString()
                            ))
                            .sendToJumbo()

                    } else {
                        // When compression fails, the plain curl command is sent instead under the
                        // COMPRESSED_DATA_NULL marker.
                        AppDebugEventsTracking.builder
                            .setEventName(NetworkAppDebugEventsName.API_CURL)
                            .setMetaData(mapOf(
                                "var1" to "COMPRESSED_DATA_NULL",
                                "var2" to request.url.toString(),
                                "var3" to curlCommand
                            ))
                            .sendToJumbo()
                    }
                }

            } catch (e: Throwable) {
                // This catches failures before or during the launch call itself, such as building
                // the exception handler, and skips the same two exception types as the handler.
                if (e !is CancellationException && e !is UnknownHostException) {
                    NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
                    AppDebugEventsTracking.builder
                        .setEventName(NetworkAppDebugEventsName.API_CURL)
                        .setMetaData(mapOf(
                            "var1" to "OUTER_CATCH_BLOCK",
                            "var2" to request.url.toString(),
                            "var3" to e.stackTraceToString()
                        ))
                        .sendToJumbo()
                }
            }
        } else {
            AppDebugEventsTracking.builder
                .setEventName(NetworkAppDebugEventsName.API_CURL)
                .setMetaData(mapOf(
                    "var1" to "NOT_ENTERED_LOGGING_FLOW",
                    "var2" to request.url.toString()
                ))
                .sendToJumbo()
        }
        // The response goes back whether or not logging ran or failed.
        return response
    }

    /**
     * Encodes the string as UTF-8 (the Kotlin default for toByteArray) and gzips it in memory; on
     * any failure it logs the error and returns null.
     */
    fun compress(data: String): ByteArray? {
        // String to ByteStream conversion
        var byteStream: ByteArrayOutputStream? = null
        var gzipOutputStream: GZIPOutputStream? = null
        try {
            byteStream = ByteArrayOutputStream(data.length)
            gzipOutputStream = GZIPOutputStream(byteStream)
            gzipOutputStream.write(data.toByteArray())
            gzipOutputStream.close() // Finishes the gzip data before the bytes are read
            val compressedBytes = byteStream.toByteArray()
            byteStream.close()
            return compressedBytes
        } catch (e: Throwable) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
        } finally {
            // On success these streams are already closed; closing them again has no effect.
            try {
                byteStream?.close()
                gzipOutputStream?.close()
            } catch (e: Throwable) {
                NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
            }
        }
        return null
    }

    /**
     * Inverse of compress: inflates gzip bytes and decodes them as UTF-8 line by line; readLine
     * drops line breaks, so "a\nb" comes back as "ab". A null or corrupt input is logged and
     * yields an empty string.
     */
    fun decompress(compressed: ByteArray?): String {
        var byteStream: ByteArrayInputStream? = null
        var gzipInputStream: GZIPInputStream? = null
        var bufferedReader: BufferedReader? = null
        try {
            byteStream = ByteArrayInputStream(compressed)
            gzipInputStream = GZIPInputStream(
                byteStream
            )
            bufferedReader = BufferedReader(InputStreamReader(gzipInputStream, "UTF-8"))
            var line: String?
            val stringBuilder = StringBuilder()
            // readLine returns null at end of stream, which ends the loop.
            while (bufferedReader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }
            bufferedReader.close()
            gzipInputStream.close()
            byteStream.close()
            return stringBuilder.toString()
        } catch (e: Throwable) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
        } finally {
            try {
                bufferedReader?.close()
                gzipInputStream?.close()
                byteStream?.close()
            } catch (e: Throwable) {
                NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
            }
        }
        return ""
    }

    /**
     * Wraps a failure from reading the body so the logged exception shows which stage it came
     * from.
     */
    class CurlLoggerResponseBodyException(e: Throwable) : Exception(
        e
    )

    /**
     * Wraps a failure from compressing or serialising the body for the same reason.
     */
    class CurlLoggerResponseCompressionException(e: Throwable) : Exception(
        e
    )

    companion object {

        /**
         * Asks the source to buffer the whole body, then reads from a clone of that buffer, so the
         * original bytes are left for the caller. The text is decoded with the platform default
         * charset, not the one the response declares, and a missing body gives an empty string.
         */
        fun readResponseBody(response: Response): String {
            // Source of the response body
            val source = response.body?.source()

            // Read the entire response body into memory
            source?.request(Long.MAX_VALUE) // Buffer the entire body

            // Get the buffered response body
            val buffer = source?.buffer

            // Clone the buffer to avoid consuming the original response
            val clonedBuffer = buffer?.clone()

            // Convert the buffered response body to a string
            return SpannableString(
                clonedBuffer?.readString(
                    Charset.defaultCharset()
                ) ?: ""
            ).toString()
        }
    }
}
