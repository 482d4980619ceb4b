/*
 * Checks the Retrofit services that RetrofitHelper builds for a tag. The tests cover: only fields
 * marked @Expose being parsed; static, runtime and app start headers and their precedence;
 * Accept-Encoding depending on the build; a wrongly typed value being skipped and reported in both
 * parsing modes; parsing with no communicator; empty, brotli and gzip bodies; and third-party
 * services going out without the tag's headers. Global state that a test changes, such as the app
 * start headers and the communicator, is put back in a finally block.
 */
package com.zomato.commons.network.retrofit

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.network.HttpManagerUtils
import com.zomato.commons.network.NetworkConfigHolder
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Request
import okio.Buffer
import okio.ByteString.Companion.decodeHex
import okio.GzipSink
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class RetrofitHelperTest {

    class Item {
        @Expose @SerializedName("name") var name: String? = null
        @Expose @SerializedName("count") var count: Int = 0
        @SerializedName("secret") var secret: String? = null
    }

    interface ItemService {
        @GET("item")
        fun item(): Call<Item>
    }

    private val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    @Test
    fun serviceCallReturnsTheParsedBody() {
        val tag = TestKit.initTag(prefs())
        server.enqueue(MockResponse.Builder().body("""{"name":"paneer","secret":"x"}""").build())

        val item = RetrofitHelper.createRetrofitService(ItemService::class.java, tag).item().execute().body()!!

        assertEquals("paneer", item.name)
        assertNull(item.secret)
        assertEquals("/item", server.takeRequest().url.encodedPath)
    }

    @Test
    fun requestsCarryConfigRuntimeAndAppStartHeaders() {
        val prefs = prefs().apply {
            // X-Bad holds a non-ASCII character; the checks below expect it to be dropped and an
            // IllegalArgumentException to be reported.
            headerMap = hashMapOf("X-Static" to "static", "X-Both" to "static", "X-Start" to "config", "X-Bad" to "caf\u00e9")
        }
        // The runtime value is expected to win over the static value for X-Both.
        val communicator = TestCommunicator().apply { runtimeHeaders["X-Both"] = "runtime" }
        // A global shared by all tags; reset in finally so that other tests see no app start
        // headers.
        HttpManagerUtils.appStartHeaders = mapOf("X-Start" to "app-start")
        try {
            // The communicator of the last tag initialised answers for every tag.
            for (next in listOf(communicator, TestCommunicator().apply { internalBuild = true })) {
                // The first round uses the header prefs and the communicator above; the second
                // uses plain prefs and an internal build communicator.
                val tag = TestKit.initTag(if (next === communicator) prefs else prefs(), next)
                server.enqueue(MockResponse.Builder().body("{}").build())
                RetrofitHelper.createRetrofitService(ItemService::class.java, tag).item().execute()
            }
        } finally {
            HttpManagerUtils.appStartHeaders = null
        }

        // Requests come off the server in order, so this is the first round's request.
        val headers = server.takeRequest().headers
        assertEquals("static", headers["X-Static"])
        assertEquals("runtime", headers["X-Both"])
        // The app start value is expected to win over the config value for X-Start.
        assertEquals("app-start", headers["X-Start"])
        assertNull(headers["X-Bad"])
        assertTrue(communicator.exceptions.any { it is IllegalArgumentException })
        assertEquals("br, gzip", headers["Accept-Encoding"])
        // The first round's request asks for br and gzip; the internal build round asks for gzip
        // only.
        assertEquals("gzip", server.takeRequest().headers["Accept-Encoding"])
        val tag = TestKit.initTag(prefs())
        // setHTTPHeadersDH is expected to add X-App-Language en for a tag with default prefs.
        assertEquals("en", HttpManagerUtils.setHTTPHeadersDH(Request.Builder().url(server.url("/")), tag).build().header("X-App-Language"))
    }

    @Test
    fun aWronglyTypedValueIsSkippedAndReportedWhileTheRestParses() {
        for (v2 in listOf(true, false)) {
            val tag = TestKit.initTag(prefs(), TestCommunicator().apply { parsingV2 = v2 })
            // name is an object where a string is expected; count is still valid.
            server.enqueue(MockResponse.Builder().body("""{"name":{"first":["x","y"],"last":"z"},"count":3}""").build())

            val item = RetrofitHelper.createRetrofitService(ItemService::class.java, tag).item().execute().body()!!

            assertNull(item.name)
            assertEquals(3, item.count)
            // In each round exactly one parsing exception has been sent for the skipped name.
            assertEquals(1, TestKit.sent("PARSING_EXCEPTION").size)
        }
    }

    @Test
    fun aResponseParsesWithoutACommunicator() {
        // The app's own converter logs the parsing time; a wrongly typed value is skipped.
        val tag = TestKit.initTag(prefs().apply { converterList = listOf(ParsingTimeLoggerGsonConverterFactory.create("app")) })
        // count holds a string where an Int is expected, so only name is checked.
        server.enqueue(MockResponse.Builder().body("""{"name":"paneer","count":"many"}""").build())
        // The global communicator is cleared for this call only and restored in finally.
        val saved = NetworkConfigHolder.networkCommunicator
        NetworkConfigHolder.networkCommunicator = null
        try {
            assertEquals("paneer", RetrofitHelper.createRetrofitService(ItemService::class.java, tag).item().execute().body()!!.name)
        } finally {
            NetworkConfigHolder.networkCommunicator = saved
        }
    }

    @Test
    fun emptyBodiesGiveNullAndBrotliAndGzipBodiesAreDecoded() {
        val tag = TestKit.initTag(prefs())
        // use closes the GzipSink, which writes the gzip trailer into the buffer.
        val gzip = Buffer().also { GzipSink(it).buffer().use { sink -> sink.writeUtf8("""{"name":"gz"}""") } }
        // An empty body gives a null body rather than a parse error.
        server.enqueue(MockResponse.Builder().body("").build())
        // A prepared brotli stream; the assertion expects it to decode to the name br.
        server.enqueue(MockResponse.Builder().addHeader("Content-Encoding", "br")
            .body(Buffer().write("0f06807b226e616d65223a226272227d03".decodeHex())).build())
        server.enqueue(MockResponse.Builder().addHeader("Content-Encoding", "gzip").body(gzip).build())
        val service = RetrofitHelper.createRetrofitService(ItemService::class.java, tag)

        assertNull(service.item().execute().body())
        assertEquals("br", service.item().execute().body()!!.name)
        assertEquals("gz", service.item().execute().body()!!.name)
    }

    @Test
    fun thirdPartyServiceCallsGoWithoutTheTagsHeaders() {
        val tag = TestKit.initTag(prefs().apply { headerMap = hashMapOf("X-Static" to "static") })
        server.enqueue(MockResponse.Builder().body("""{"name":"outside"}""").build())

        // The tag is passed first here, unlike createRetrofitService.
        val item = RetrofitHelper.createThirdPartyClientService(tag, ItemService::class.java).item().execute().body()!!

        assertEquals("outside", item.name)
        // The tag's static header does not reach the server.
        assertNull(server.takeRequest().headers["X-Static"])
    }

    /**
     * Base URL of the running server; valid only after setUp.
     */
    private fun prefs() = TestPreferences(server.url("/").toString())
}
