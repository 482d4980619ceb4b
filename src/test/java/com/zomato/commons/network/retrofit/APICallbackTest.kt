/*
 * Checks how APICallback routes the outcome of a call. Success goes to onResponseImpl. A 401 goes
 * to the communicator's login handling and reaches neither Impl method. Other failures reach
 * onFailureImpl with a message naming the URL, a 503 only after a delay, and a 403 of the kind
 * shown as a NetworkCallFailOnVPNException once VPN checks are on. BackgroundApiCallback and
 * safeApiCall are covered too. Every service is built through service(), so the lost flag can
 * break any call at the interceptor before it reaches the network.
 */
package com.zomato.commons.network.retrofit

import android.os.Looper
import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.idleUntil
import com.zomato.commons.TestPreferences
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.Resource
import com.zomato.commons.network.retrofit.RetrofitHelperTest.Item
import com.zomato.commons.network.utils.safeApiCall
import java.io.IOException
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers

@RunWith(RobolectricTestRunner::class)
class APICallbackTest {

    interface ItemService {
        @GET("item")
        fun item(): Call<Item>

        @Headers("X-VPN-Active: 1")
        @GET("item")
        fun vpn(): Call<Item>
    }

    /**
     * Sets delivered in the outer onResponse and onFailure before calling super, so a wait can end
     * even when no Impl method runs, as for a 401.
     */
    class Recorder : APICallback<Item>() {
        var delivered = false
        val names = ArrayList<String?>()
        val failures = ArrayList<Throwable>()

        override fun onResponseImpl(call: Call<Item>, response: Response<Item>) {
            names += response.body()!!.name
        }

        override fun onFailureImpl(call: Call<Item>, t: Throwable) {
            failures += t
        }

        override fun onResponse(call: Call<Item>, response: Response<Item>) {
            delivered = true
            super.onResponse(call, response)
        }

        override fun onFailure(call: Call<Item>, t: Throwable) {
            delivered = true
            super.onFailure(call, t)
        }
    }

    private val server = MockWebServer()
    /**
     * Shared by every tag in this test, so its counts of auth failures and logins add up across
     * calls.
     */
    private val communicator = TestCommunicator()
    /**
     * Read by the interceptor on every request; while it is true, calls fail with
     * IOException("lost").
     */
    private var lost = false

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    private fun service(): ItemService {
        val prefs = TestPreferences(server.url("/").toString())
        // The interceptor runs before the request is sent, so a lost call never uses an answer
        // from the server's queue.
        prefs.interceptorList = listOf(Interceptor { if (lost) throw IOException("lost") else it.proceed(it.request()) })
        return RetrofitHelper.createRetrofitService(ItemService::class.java, TestKit.initTag(prefs, communicator))
    }

    /**
     * The body is always the paneer item; only the status code and any extra headers change.
     */
    private fun answer(code: Int, vararg headers: Pair<String, String>) = server.enqueue(
        MockResponse.Builder().code(code).body("""{"name":"paneer"}""")
            .apply { headers.forEach { addHeader(it.first, it.second) } }.build(),
    )

    /** Enqueues the call and runs the main looper until the outcome has reached the callback. */
    private fun enqueue(call: Call<Item>) = Recorder().also {
        call.enqueue(it)
        idleUntil { it.delivered }
    }

    @Test
    fun apiCallbackSendsSuccessToOnResponseImpl() {
        val service = service()
        answer(200)

        assertEquals(listOf("paneer"), enqueue(service.item()).names)
    }

    @Test
    fun apiCallbackHandlesLoginFailuresAndVpn() {
        // CoreKit.isTestBuild() counts every tag of the run: hide other tests' test builds meanwhile.
        val testBuilds = NetworkConfigHolder.configsByTag.filterValues { it?.IS_TEST_BUILD == true }
        // Turned off only for the 401 check and turned back on in finally, even if an assertion
        // fails.
        testBuilds.values.forEach { it!!.IS_TEST_BUILD = false }
        val service = service()
        try {
            answer(401)
            val unauthorised = enqueue(service.item())
            // One 401 gives one auth failure and one login with the reason
            // API_Authentication_failed, and neither Impl method runs.
            assertEquals(1, communicator.authFailures.get())
            assertEquals(listOf("API_Authentication_failed"), communicator.logins)
            assertTrue(unauthorised.names.isEmpty() && unauthorised.failures.isEmpty())
        } finally {
            testBuilds.values.forEach { it!!.IS_TEST_BUILD = true }
        }

        answer(404)
        // The failure message has the form Call:<url>, Error:<reason>, here with the 404 code.
        assertEquals("Call:${server.url("/item")}, Error:API Failure with code 404", enqueue(service.item()).failures.single().message)

        answer(503)
        val delayed = enqueue(service.item())
        // For a 503, onFailure has been entered, so the wait has ended, but the failure is held
        // back; 2.5 s of main looper time releases it.
        assertTrue(delayed.failures.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(1, delayed.failures.size)

        lost = true
        // An exception's own message stands in the reason place, after the URL.
        assertTrue(enqueue(service.item()).failures.single().message!!.endsWith("/item, Error:lost"))
        lost = false

        answer(403, "server" to "AkamaiGHost")
        // The same 403 with this server header and the VPN request header gives a plain failure
        // while validateVpn is off.
        assertTrue(enqueue(service.vpn()).failures.single() !is NetworkCallFailOnVPNException)
        communicator.validateVpn = true
        answer(403, "server" to "AkamaiGHost")
        assertTrue(enqueue(service.vpn()).failures.single() is NetworkCallFailOnVPNException)
    }

    @Test
    fun backgroundCallbackRunsItsMethod() {
        val service = service()
        val got = CompletableFuture<Response<Item?>>()
        answer(200)

        // The lambda receives the whole Response, which completes the future.
        service.item().enqueue(object : BackgroundApiCallback<Item>({ got.complete(it) }) {
            override fun onFailureImpl(call: Call<Item>, t: Throwable) {}
        })
        idleUntil { got.isDone }

        assertEquals("paneer", got.get().body()!!.name)
    }

    @Test
    fun safeApiCallGivesAResource() = runBlocking {
        val service = service()
        answer(200)
        // A success gives a Resource whose data is the parsed body.
        assertEquals("paneer", safeApiCall { service.item().execute() }.data!!.name)

        answer(500)
        server.enqueue(MockResponse.Builder().code(204).build())
        // Both a 500 and a 204 with no body give ERROR.
        for (i in 1..2) assertEquals(Resource.Status.ERROR, safeApiCall { service.item().execute() }.status)

        lost = true
        val failed = safeApiCall { service.item().execute() }
        assertEquals(Resource.Status.ERROR, failed.status)
        // A thrown IOException also gives ERROR, with no data.
        assertNull(failed.data)
    }
}
