/*
 * Checks that calls to a method annotated with CurlLogger send their curl command, and the
 * response body if asked for, gzipped as AppDebugEventsTracking events. A call to a method without
 * the annotation sends only a NOT_ENTERED_LOGGING_FLOW marker. The events arrive from a coroutine,
 * so the first test polls for them and then decompresses them with CurlLoggerInterceptor. The
 * second test pins down CurlBuilder's exact quoting and the compress/decompress round trip.
 */
package com.zomato.commons.network.interceptors

import com.google.gson.Gson
import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.network.CurlLogger
import com.zomato.commons.network.retrofit.RetrofitHelper
import com.zomato.commons.network.utils.CurlBuilder
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class CurlLoggerTest {

    /**
     * logged asks for the response body to be logged as well; plain has no annotation and serves
     * as the control.
     */
    interface Service {
        @CurlLogger(shouldLogResponseBody = true)
        @GET("logged")
        fun logged(): Call<ResponseBody>

        @GET("plain")
        fun plain(): Call<ResponseBody>
    }

    private val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    /**
     * The metaData of each debug event, whose var1, var2 and var3 keys hold the command, the URL
     * and the response.
     */
    @Suppress("UNCHECKED_CAST")
    private fun curlEvents() = TestKit.sent("AppDebugEventsTracking").map { it.fields["metaData"] as Map<String, String> }

    @Test
    fun curlLoggerMethodSendsItsCommandGzipped() {
        // Both flags are needed: curlLogging for the command, curlResponse for the body.
        val communicator = TestCommunicator().apply { curlLogging = true; curlResponse = true }
        val tag = TestKit.initTag(TestPreferences(server.url("/").toString()), communicator)
        val service = RetrofitHelper.createRetrofitService(Service::class.java, tag)
        // Answers go out in queue order: the two logged calls get "plain body" and the JSON, and
        // the plain call gets {}.
        server.enqueue(MockResponse.Builder().body("plain body").build())
        server.enqueue(MockResponse.Builder().body("{\"json\": 1}").build())
        server.enqueue(MockResponse.Builder().body("{}").build())

        // Closing each body releases the connection before the next call.
        service.logged().execute().body()!!.close()
        service.logged().execute().body()!!.close()
        service.plain().execute().body()!!.close()
        val url = server.url("/logged").toString()
        // The gzipped events are sent from a coroutine, as Gson's number arrays.
        fun gzipped() = curlEvents().filter { it["var2"] == url && it["var1"]!!.startsWith("[") }
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s until both logged calls have sent their events.
        while (gzipped().size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)

        val interceptor = CurlLoggerInterceptor(tag)
        // An empty var3 means no body was sent; it maps to an empty string without decompressing.
        fun unzip(json: String) = if (json.isEmpty()) "" else interceptor.decompress(Gson().fromJson(json, ByteArray::class.java))
        val sent = gzipped().map { unzip(it["var1"]!!) to unzip(it["var3"]!!) }
        assertEquals(2, sent.size)
        // The expected bodies are plainbody for the text answer and empty for the JSON answer.
        assertEquals(setOf("plainbody", ""), sent.map { it.second }.toSet())
        sent.forEach { assertTrue(it.first.startsWith("curl -X GET -H ") && it.first.endsWith(" '$url'")) }
        // The unannotated call sends exactly one event, holding only the marker and its URL.
        assertEquals(
            mapOf("var1" to "NOT_ENTERED_LOGGING_FLOW", "var2" to server.url("/plain").toString()),
            curlEvents().single { it["var2"] == server.url("/plain").toString() },
        )
    }

    @Test
    fun curlBuilderGivesTheRequestAndCompressionRoundTrips() {
        // The apostrophe in the header value tests the shell quoting of the command.
        val request = Request.Builder().url("http://localhost/a?b=1").header("X-A", "it's")
            .post("""{"a":1}""".toRequestBody("application/json".toMediaType())).build()

        val curl = CurlBuilder(request).build()

        // Each quote inside a value becomes '\'', which closes the quoted string, adds an escaped
        // quote and opens a new one. OkHttp adds the charset to the JSON body's Content-Type.
        assertEquals(
            """curl -X POST -H 'Content-Type: application/json; charset=utf-8' -H 'X-A: it'\''s' -d '{"a":1}' 'http://localhost/a?b=1'""",
            curl,
        )
        val interceptor = CurlLoggerInterceptor("t")
        // decompress must undo compress exactly for any command.
        assertEquals(curl, interceptor.decompress(interceptor.compress(curl)))
    }
}
