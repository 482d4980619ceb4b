/*
 * Checks the metrics sent for requests. Each call sends an AppRequestMetric, an error response
 * also sends an AppAPIFailure, and FirebasePerfOkHttpInterceptor turns a thrown exception into a
 * coded response. CDN hosts send nothing, and AppErrorMetricHelper builds its fields from a
 * request and a response. Events are read back from TestKit.sent or Jumbo.sent after the calls, so
 * each test starts from a fresh initTag and the CDN case clears Jumbo.sent itself.
 */
package com.zomato.commons.perftrack

import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.AppErrorMetric
import com.library.zomato.jumbo2.tables.AppRequestMetric
import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.helpers.AppErrorMetricHelper
import com.zomato.commons.network.certificatePinning.PinningHelper
import com.zomato.commons.network.retrofit.RetrofitHelper
import java.net.ConnectException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.http2.ConnectionShutdownException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

@RunWith(RobolectricTestRunner::class)
class RequestMetricsTest {

    interface Service {
        /**
         * The path is a parameter, so a test can pick a path that a network interceptor treats
         * differently.
         */
        @POST("{path}")
        fun post(@Path("path") path: String, @Body body: RequestBody): Call<ResponseBody>
    }

    private val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    @Test
    fun eachCallSendsItsMetricAndAFailedOneItsFailure() {
        val prefs = TestPreferences(server.url("/").toString()).apply {
            // Below the metrics interceptor, /slow times out instead of reaching the server.
            networkInterceptorList = listOf(Interceptor {
                if (it.request().url.encodedPath == "/slow") throw SocketTimeoutException()
                it.proceed(it.request())
            })
        }
        val tag = TestKit.initTag(prefs)
        // MetricListener listens on the clients of the pinning map, which serve a tag with pinning on.
        PinningHelper.setSSLPinningOnOffWithTAG(true, tag)
        val service = RetrofitHelper.createRetrofitService(Service::class.java, tag)
        // {"q":1} is 7 bytes, which gives requestPayloadSize 7. The reply {"a":1} is also 7.
        val json = """{"q":1}""".toRequestBody("application/json".toMediaType())
        server.enqueue(MockResponse.Builder().body("""{"a":1}""").setHeader("Content-Type", "application/json").build())
        // Only two responses are queued, because /slow never reaches the server.
        server.enqueue(MockResponse.Builder().code(500).body("boom").build())

        service.post("item", json).execute()
        service.post("item", json).execute()
        // The timeout comes back as a response with code 1007 rather than as an exception.
        assertEquals(1007, service.post("slow", json).execute().code())

        val metrics = TestKit.sent("AppRequestMetric").map { it.fields }
        assertEquals(listOf(200, 500, 1007), metrics.map { it["responseCode"] })
        val first = metrics[0]
        assertEquals(
            listOf("POST", 7L, "application/json; charset=utf-8", "application/json", 7L, AppRequestMetric.ConnectionState.ESTABLISHED),
            listOf("requestMethod", "requestPayloadSize", "requestContentType", "responseContentType", "responsePayloadSize", "connectionState").map { first[it] },
        )
        assertEquals(InetAddress.getAllByName(server.hostName)[0].hostAddress, first["edgeIpAddress"])
        // Real timings vary, so only a loose range is checked.
        assertTrue(listOf(first["connectTime"], first["resolveTime"]).all { it as Long in 0L..10_000L })
        // The second call reuses the connection, so it has no timings of its own.
        assertEquals(AppRequestMetric.ConnectionState.REUSED, metrics[1]["connectionState"])
        // errorType is the exception's simple class name.
        assertEquals("SocketTimeoutException", metrics[2]["errorType"])
        // Only the 500 sends a failure: its URL, its code as a string and its body. The 200 and
        // the coded timeout send none.
        assertEquals(
            listOf(listOf(server.url("/item").toString(), "500", "boom")),
            TestKit.sent("AppAPIFailure").map { listOf(it.fields["var1"], it.fields["var2"], it.fields["var3"]) },
        )
    }

    @Test
    fun exceptionsBecomeCodedResponsesAndCdnHostsSendNothing() {
        val tag = TestKit.initTag(TestPreferences(server.url("/").toString()))
        // The interceptor with [below] in place of the network.
        fun intercept(url: String, below: Interceptor) = OkHttpClient.Builder()
            .addInterceptor(FirebasePerfOkHttpInterceptor(tag, null)).addInterceptor(below).build()
            .newCall(Request.Builder().url(url).build()).execute()

        val thrown = listOf(ConnectException(), UnknownHostException(), ConnectionShutdownException(), IllegalStateException())
        val codes = thrown.map { e -> intercept(server.url("/x").toString()) { throw e }.code }

        // Each thrown exception becomes a response with its own code, and an IllegalStateException
        // does too.
        assertEquals(listOf(1011, 1999, 1020, 1998), codes)
        // An unknown host sends no metric.
        assertEquals(listOf(1011, 1020, 1998), TestKit.sent("AppRequestMetric").map { it.fields["responseCode"] })
        // Cleared so the next check sees only the CDN call.
        Jumbo.sent.clear()
        intercept("https://img.foodappcdn.example/a.png") {
            Response.Builder().request(it.request()).protocol(Protocol.HTTP_1_1).code(500).message("no")
                .body("boom".toResponseBody()).build()
        }
        // A CDN host sends nothing, not even for a 500.
        assertEquals(emptyList<Jumbo.Sent>(), Jumbo.sent)
    }

    @Test
    fun appErrorMetricIsBuiltFromRequestAndResponse() {
        val communicator = TestCommunicator()
        val tag = TestKit.initTag(TestPreferences(server.url("/").toString()), communicator)
        val request = Request.Builder().url(server.url("/menu")).header("X-Request-Id", "r1").build()
        val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(503)
            .message("Unavailable").header("x-amzn-trace-id", "t1").body("".toResponseBody()).build()

        val fields = AppErrorMetricHelper.getAppErrorMetricData(communicator, request, response, null, tag).fields

        // A header the request lacks gives "". The 503 fills both httpStatusCode and errorCode,
        // and pageName is the URL path.
        assertEquals(
            listOf("tests", "test", "Unavailable", "r1", "", "t1", 503, 503, "something_went_wrong", AppErrorMetric.ErrorType.API_ERROR, "/menu"),
            listOf("component", "appType", "errorMessage", "requestId", "akamaiRequestId", "amazonTraceId", "httpStatusCode",
                "errorCode", "eventName", "errorType", "pageName").map { fields[it] },
        )
    }
}
