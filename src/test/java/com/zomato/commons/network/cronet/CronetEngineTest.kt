/*
 * Checks that calls made through RetrofitHelper are carried by a Cronet engine when the test
 * communicator turns Cronet on, so OkHttp's own network chain never runs. Each test points
 * TestPreferences at a fresh MockWebServer, builds a tag with TestKit.initTag or
 * NetworkKitInitializer, and then calls the tag's Retrofit service. The pinning tests read the
 * pins and cache settings of the JavaCronetEngine that CronetEngineProvider holds. They also check
 * that reInitCronetClients replaces every pinning client, Retrofit and engine and reports its
 * success to Jumbo. The last test checks which request metrics and failures are sent. setUp must
 * start the server first, because prefs() reads its URL.
 */
package com.zomato.commons.network.cronet

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.EventName
import com.library.zomato.jumbo2.tables.ReInitClientMechanism
import com.library.zomato.jumbo2.tables.Table
import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.network.CacheConfig
import com.zomato.commons.network.HttpManager
import com.zomato.commons.network.NetworkConfig
import com.zomato.commons.network.NetworkKitInitializer
import com.zomato.commons.network.certificatePinning.SSLPinningResponse
import com.zomato.commons.network.retrofit.RetrofitHelper
import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.Base64
import java.util.Calendar
import java.util.TimeZone
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.ResponseBody
import org.chromium.net.CronetEngine
import org.chromium.net.impl.JavaCronetEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

@RunWith(RobolectricTestRunner::class)
class CronetEngineTest {

    /**
     * Body model in both directions: the name sent in the POST and the name parsed back from the
     * answer.
     */
    class Item {
        @Expose @SerializedName("name") var name: String? = null
    }

    /**
     * post sends an Item as JSON to the path item under the tag's base URL; get takes a full URL,
     * so a test can reach another host, or a relative one such as ok.
     */
    interface Api {
        @POST("item")
        fun post(@Body item: Item): Call<Item>

        @GET
        fun get(@Url url: String): Call<ResponseBody>
    }

    /**
     * JUnit builds a new instance for every test, so each test gets its own server with an empty
     * answer queue.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    @Test
    fun callsRunThroughTheEngineAndComeBackParsed() {
        // Counts network interceptor runs; it stays 0 only if the engine, not OkHttp, sent the
        // request.
        var networkInterceptorCalls = 0
        val prefs = prefs().apply {
            headerMap = hashMapOf("X-Static" to "static")
            networkInterceptorList = listOf(Interceptor { networkInterceptorCalls++; it.proceed(it.request()) })
        }
        val tag = TestKit.initTag(prefs, cronet())
        // The server hands queued answers out in order, whatever the path, so this one answers the
        // next request.
        server.enqueue(MockResponse.Builder().body("""{"name":"paneer"}""").build())

        // The request carries dal and the server answers paneer, so the checks below prove that
        // serialising and parsing both happened.
        val item = api(tag).post(Item().apply { name = "dal" }).execute().body()!!

        assertEquals("paneer", item.name)
        val request = server.takeRequest()
        assertEquals("""{"name":"dal"}""", request.body!!.utf8())
        assertEquals("static", request.headers["X-Static"])
        // The engine answered: OkHttp's own network chain never ran.
        assertEquals(0, networkInterceptorCalls)
    }

    @Test
    fun thePinningEngineTakesTheCurrentPinsAndReInitRebuildsEveryPinningClient() {
        // Jumbo.sent is shared by the whole run; clearing it lets single() below find only this
        // test's re-init event.
        Jumbo.sent.clear()
        val communicator = cronet()
        // Two tags share one communicator, so re-initialising through one tag can be seen to
        // rebuild the clients of both.
        val tags = listOf(TestKit.newTag(), TestKit.newTag())
        for (tag in tags) {
            NetworkKitInitializer.initialize(TestKit.context, NetworkConfig(prefs()), communicator, tag, null, null)
        }
        val tag = tags[0]
        // Cast to JavaCronetEngine so the test can read back the pins the engine was built with.
        val engine = CronetEngineProvider.getInstance(tag).cronetEngine as JavaCronetEngine
        // The pin set of the app's ssl_response.json.
        assertEquals(
            listOf("localhost" to setOf("NjJ+QTfhQnj46zZuMLwdcp/46rRhrh16SYuwJ8NvAqw=")),
            engine.pins.map { it.host to it.sha256.map(::base64).toSet() },
        )
        // Kept from before the re-init so that assertNotSame can prove new instances were made.
        val clients = tags.map(HttpManager::getPinningClient)
        // Served by the engine, the client gets no OkHttp certificate pinner.
        assertEquals(emptySet<Any>(), clients[0].certificatePinner.pins)
        val retrofits = tags.map { RetrofitHelper.stringPinningRetrofitHashMap[it] }

        // Called with the first tag only; the loop below expects both tags rebuilt.
        RetrofitHelper.reInitCronetClients(tag)

        for (i in tags.indices) {
            assertNotSame(clients[i], HttpManager.getPinningClient(tags[i]))
            assertNotSame(retrofits[i], RetrofitHelper.stringPinningRetrofitHashMap[tags[i]])
        }
        assertNotSame(engine, CronetEngineProvider.getInstance(tag).cronetEngine)
        // single() fails unless exactly one SSLPinningMetric event has the RE_INIT_CLIENT_SUCCESS
        // event name.
        val reInit = TestKit.sent("SSLPinningMetric").single { it.fields["eventName"] == EventName.RE_INIT_CLIENT_SUCCESS }
        assertEquals(ReInitClientMechanism.CRONET_INIT, reInit.fields["reInitClientMechanism"])
        // A call after the rebuild still reaches the server, now through the new engine.
        server.enqueue(MockResponse.Builder().body("""{"name":"rebuilt"}""").build())
        assertEquals("rebuilt", api(tag).post(Item()).execute().body()!!.name)
    }

    @Test
    fun thePinningEngineGetsOnePinSetPerDomainWithTheLatestExpiryAndEachEngineItsOwnCache() {
        val dir = File(TestKit.context.cacheDir, "cronet")
        // The flag, directory and 4096-byte size given here reappear below as each engine's disk
        // cache mode, parent directory and maximum size.
        val tag = TestKit.initTag(prefs(), cronet().apply { cache = CacheConfig(true, dir, 4096L) })
        // Four 32-byte arrays filled with 1, 2, 3 and 4, base64-encoded, so each is the length of
        // a SHA-256 digest.
        val (pin1, pin2, pin3, pin4) = (1..4).map { base64(ByteArray(32) { _ -> it.toByte() }) }
        // For a.example, only pin1 to pin3 have both a certificate and an expiry; pin4 has no
        // expiry and the last entry no certificate. b.example lists pin4 only, without an expiry.
        // The asserts below expect a single pin set: a.example with pin1 to pin3, subdomains
        // allowed, and the latest of the three expiries, 2032.
        val response = Gson().fromJson(
            """{"servers":[
                {"domain":"a.example","allow_all_subdomains":true,"sha256":[
                    {"certificate":"$pin1","date_of_expiry":"2030-06-01T00:00:00Z"},
                    {"certificate":"$pin2","date_of_expiry":"2032-06-01T00:00:00Z"},
                    {"certificate":"$pin3","date_of_expiry":"2031-06-01T00:00:00Z"},
                    {"certificate":"$pin4"},
                    {"date_of_expiry":"2033-06-01T00:00:00Z"}]},
                {"domain":"b.example","sha256":[{"certificate":"$pin4"}]}]}""",
            SSLPinningResponse::class.java,
        )
        val provider = CronetEngineProvider.getInstance(tag)
        // Cleared after initTag, so only the events of the build below are counted.
        Jumbo.sent.clear()

        // buildPinningCronetEngine returns true when the engine was built.
        assertTrue(provider.buildPinningCronetEngine(response, tag))

        val engine = provider.cronetEngine as JavaCronetEngine
        val pins = engine.pins.single()
        // Read in UTC so that 2032-06-01T00:00:00Z gives the year 2032 in any default time zone.
        val expiry = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = pins.expiry }
        assertEquals(
            listOf("a.example", setOf(pin1, pin2, pin3), true, 2032),
            listOf(pins.host, pins.sha256.map(::base64).toSet(), pins.includeSubdomains, expiry.get(Calendar.YEAR)),
        )
        // The order expected here is one PINNING_SUCCESS for each of the two server entries, then
        // one BUILDING_CRONET_ENGINE.
        assertEquals(
            listOf(EventName.PINNING_SUCCESS, EventName.PINNING_SUCCESS, EventName.BUILDING_CRONET_ENGINE),
            Jumbo.sent.map { it.table.fields["eventName"] },
        )
        assertEquals(false, Jumbo.sent.last().table.fields["engineBuildFailed"])
        // Each engine has a disk cache of the configured size in a directory of its own.
        val engines = listOf(provider.cronetEngineNonPinning as JavaCronetEngine, engine)
        // Dropping the text after the last underscore leaves the prefix and the tag, for example
        // pinning_<tag>; the two engines must not share a directory.
        assertEquals(listOf("non_pinning_$tag", "pinning_$tag"), engines.map { File(it.storagePath).name.substringBeforeLast('_') })
        assertTrue(engines.all { File(it.storagePath).isDirectory && File(it.storagePath).parentFile == dir })
        assertTrue(engines.all { it.httpCacheMode == CronetEngine.Builder.HTTP_CACHE_DISK && it.httpCacheMaxSize == 4096L })
    }

    @Test
    fun finishedRequestsSendTheirMetricsAndFailuresAndNothingForACdnHost() {
        val tag = TestKit.initTag(prefs(), cronet())
        val api = api(tag)
        // Saved so that the finally block can restore it and later tests are not routed through
        // this server.
        val proxySelector = ProxySelector.getDefault()
        // The CDN host is reached through the local server, as through a proxy.
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI goes through the server's address as an HTTP proxy, so the CDN host name
            // never needs to resolve.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, server.socketAddress))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try {
            server.enqueue(MockResponse.Builder().code(500).body("cdn").build())
            // The 500 body still comes back as the error body. The metric check at the end lists
            // only /ok and /fail, so this CDN call sent none.
            assertEquals("cdn", api.get("http://img.foodappcdn.example/a.png").execute().errorBody()!!.string())
        } finally {
            ProxySelector.setDefault(proxySelector)
        }
        server.enqueue(MockResponse.Builder().body("ok").build())
        api.get("ok").execute()
        // Metrics are sent off the calling thread, so wait for the first one before the failing
        // call.
        awaitSent("AppRequestMetric", 1)
        // Reading a failed body to its end for its message finishes the request while its long JSON
        // is still being parsed; the listener, idle now, must still find the request.
        val padding = List(20_000) { it }.joinToString(",")
        server.enqueue(MockResponse.Builder().code(500).body("""{"message":"bad","pad":[$padding]}""").build())
        api.get("fail").execute()

        // The failure event carries the server's message field in var3.
        assertEquals(listOf("bad"), awaitSent("AppAPIFailure", 1).map { it.fields["var3"] })
        val metrics = Jumbo.sent.filter { it.table.name == "AppRequestMetric" }
        assertEquals(listOf("/ok", "/fail"), metrics.map { it.url!!.toHttpUrl().encodedPath })
        assertEquals(listOf(200, 500), metrics.map { it.table.fields["responseCode"] })
    }

    /**
     * Polls every 10 ms for up to 5 s and then returns what was sent, even if that is fewer than
     * count, so the caller's assertion fails rather than hangs.
     */
    private fun awaitSent(name: String, count: Int): List<Table> {
        val end = System.currentTimeMillis() + 5_000
        while (TestKit.sent(name).size < count && System.currentTimeMillis() < end) Thread.sleep(10)
        return TestKit.sent(name)
    }

    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun api(tag: String) = RetrofitHelper.createRetrofitService(Api::class.java, tag)

    private fun cronet() = TestCommunicator().apply { cronetDisabled = false }

    /**
     * Base URL of the running server; valid only after setUp.
     */
    private fun prefs() = TestPreferences(server.url("/").toString())
}
