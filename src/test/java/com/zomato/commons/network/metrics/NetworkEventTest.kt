/*
 * Checks that the NetworkEventListener supplied by the communicator sees every stage of a tagged
 * Retrofit call, in a fixed order and under one id. The listener is a dynamic proxy that records
 * each call into a thread-safe list, because the calls come from OkHttp threads. A request built
 * directly and run through HttpManager.execute must fire nothing. A call whose server has been
 * closed must end in CallFailure and never reach CallEnd. enqueueAndWait bridges the asynchronous
 * calls by polling the list and then idling the main looper.
 */
package com.zomato.commons.network.metrics

import android.os.Looper
import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.network.HttpManager
import com.zomato.commons.network.metrics.interfaces.NetworkEventListener
import com.zomato.commons.network.retrofit.RetrofitHelper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Request
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class NetworkEventTest {

    interface Service {
        @GET("item")
        fun item(): Call<ResponseBody>
    }

    private val server = MockWebServer()
    /**
     * Written from network threads and read by the test thread, hence a copy-on-write list.
     */
    private val events = CopyOnWriteArrayList<Pair<String, String?>>()
    private val communicator = TestCommunicator().apply {
        // Each listener call is recorded as its name without "on" and the id it was given.
        networkEventListener = Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(NetworkEventListener::class.java)
        ) { _, method, args ->
            events += method.name.removePrefix("on") to args[0] as String?
            null
        } as NetworkEventListener
    }

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    /**
     * The callback does nothing; completion is detected from the recorded events instead. Polls
     * every 20 ms for up to 10 s for the event named last, then idles the main looper so that work
     * posted to it also runs.
     */
    private fun enqueueAndWait(call: Call<ResponseBody>, last: String) {
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {}
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
        })
        val end = System.currentTimeMillis() + 10_000
        while (events.none { it.first == last } && System.currentTimeMillis() < end) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun taggedCallFiresEveryStageInOrder() {
        val tag = TestKit.initTag(TestPreferences(server.url("/").toString()), communicator)
        server.enqueue(MockResponse.Builder().body("ok").build())

        enqueueAndWait(RetrofitHelper.createRetrofitService(Service::class.java, tag).item(), "CallEnd")

        assertEquals(
            listOf(
                "CallStart", "RequestParsingStart", "RequestParsingEnd", "InternalRequestInterceptorsStart",
                "InternalRequestInterceptorsEnd", "ExternalRequestInterceptorsStart", "ExternalRequestInterceptorsEnd",
                "APICallStart", "APICallEnd", "ExternalResponseInterceptorsStart", "ExternalResponseInterceptorsEnd",
                "InternalResponseInterceptorsStart", "InternalResponseInterceptorsEnd", "ResponseParsingStart",
                "ResponseParsingEnd", "CallEnd",
            ),
            events.map { it.first },
        )
        // Every stage of the one call reported the same id.
        assertEquals(1, events.map { it.second }.distinct().size)
    }

    @Test
    fun untaggedRequestFiresNothingAndAFailingCallEndsInFailure() {
        val tag = TestKit.initTag(TestPreferences(server.url("/").toString()), communicator)
        // A second server, so that the request goes to a URL other than the tag's base URL.
        MockWebServer().apply { start() }.use { other ->
            other.enqueue(MockResponse.Builder().body("ok").build())
            HttpManager.execute(Request.Builder().url(other.url("/x")).build(), tag)!!.close()
        }
        // The direct request must leave the event list empty, so the events below come only from
        // the failing call.
        assertEquals(emptyList<Pair<String, String?>>(), events)

        // Nothing listens any more, so the call fails before it reaches the network interceptors.
        server.close()
        enqueueAndWait(RetrofitHelper.createRetrofitService(Service::class.java, tag).item(), "CallFailure")
        // The run must end in CallFailure without a CallEnd before it.
        assertEquals("CallFailure", events.last().first)
        assertTrue(events.none { it.first == "CallEnd" })
    }
}
