/*
 * Checks that a call to a method marked @Retry is repeated when it fails with a lost host, and
 * that retries stop when spent, when the method is unmarked, on other errors, or when the
 * communicator has not turned retry on. Two paths are covered: RetryInterceptor under execute, and
 * the adapted Callback and LiveData under enqueue. Every scenario shares the attempts, failures
 * and failure fields. Each scenario calls fail first, which resets the count, sets how many
 * attempts throw and queues one good body on the MockWebServer. Failures are raised either by the
 * listener hook or by a config interceptor, and neither one reaches the server.
 */
package com.zomato.commons.network.retrofit

import android.os.Looper
import androidx.lifecycle.LiveData
import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.idleUntil
import com.zomato.commons.TestPreferences
import com.zomato.commons.network.Retry
import com.zomato.commons.network.metrics.interfaces.NetworkEventListener
import com.zomato.commons.network.retrofit.RetrofitHelperTest.Item
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Interceptor
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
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
class RetryTest {

    interface RetryService {
        @Retry
        @GET("item")
        fun item(): Call<Item>

        @GET("item")
        fun plain(): Call<Item>

        @Retry
        @GET("item")
        fun live(): LiveData<ApiResponse<Item>>
    }

    private val server = MockWebServer()
    /**
     * Counts every attempt seen by the throwing hooks. It is atomic because enqueued calls run on
     * OkHttp's threads.
     */
    private val attempts = AtomicInteger()
    /**
     * The number of leading attempts that throw. Later attempts pass.
     */
    private var failures = 0
    private var failure: IOException = UnknownHostException("lost")

    /** Counts an attempt and fails it while [failures] last. */
    private fun attempt() {
        // With failures = 2, attempts 1 and 2 throw and attempt 3 goes on, so a success takes 3
        // attempts.
        if (attempts.incrementAndGet() <= failures) throw failure
    }

    /**
     * The app's event listener: NetworkEventLastInterceptor tells it of each attempt below
     * RetryInterceptor, where it stands for a lost host. A network interceptor cannot: the kit's
     * FirebasePerfOkHttpInterceptor turns what those throw into an error response.
     */
    private val lostHost = object : NetworkEventListener {
        // Only this hook acts. Every other event is ignored so that each attempt is counted once.
        override fun onExternalRequestInterceptorsStart(id: String?, request: Request) = attempt()
        override fun onCallStart(id: String?, request: Request) {}
        override fun onRequestParsingStart(id: String?, request: Request) {}
        override fun onRequestParsingEnd(id: String?, request: Request) {}
        override fun onInternalRequestInterceptorsStart(id: String?, request: Request) {}
        override fun onInternalRequestInterceptorsEnd(id: String?, request: Request) {}
        override fun onExternalRequestInterceptorsEnd(id: String?, request: Request) {}
        override fun onAPICallStart(id: String?, request: Request) {}
        override fun onAPICallEnd(id: String?, request: Request) {}
        override fun onExternalResponseInterceptorsStart(id: String?, request: Request) {}
        override fun onExternalResponseInterceptorsEnd(id: String?, request: Request) {}
        override fun onInternalResponseInterceptorsStart(id: String?, request: Request) {}
        override fun onInternalResponseInterceptorsEnd(id: String?, request: Request) {}
        override fun onResponseParsingStart(id: String?, request: Request) {}
        override fun onResponseParsingEnd(id: String?, request: Request) {}
        override fun onCallEnd(id: String?, request: Request) {}
        override fun onCallFailure(id: String?, request: Request) {}
    }

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    private fun service(communicator: TestCommunicator, prefs: TestPreferences = TestPreferences(server.url("/").toString())) =
        RetrofitHelper.createRetrofitService(RetryService::class.java, TestKit.initTag(prefs, communicator))

    /** A service whose config interceptor, above RetryInterceptor, fails the attempts. */
    private fun interceptorService(communicator: TestCommunicator) = service(communicator, TestPreferences(server.url("/").toString()).apply {
        // The attempt is counted before proceed, so a thrown attempt never uses the queued
        // response and the single body is left for the attempt that succeeds.
        interceptorList = listOf(Interceptor { attempt(); it.proceed(it.request()) })
    })

    /** Fails the next [fails] attempts with [with]; the one after gets a body. */
    private fun fail(fails: Int, with: IOException = UnknownHostException("lost")) {
        // Reset per scenario, or counts from an earlier call would add to the next one.
        attempts.set(0)
        failures = fails
        failure = with
        // Every queued body is the same, so a response left queued by a run that never reached the
        // server does not change what a later success reads.
        server.enqueue(MockResponse.Builder().body("""{"name":"paneer"}""").build())
    }

    /** Executes the call after [fail] and gives the number of attempts. */
    private fun attempts(call: Call<Item>, with: IOException = UnknownHostException("lost")): Int {
        // Nine failures outlast every retry limit used here, so the count shows how many attempts
        // the policy allowed.
        fail(9, with)
        // Only the count matters, so the final exception is dropped.
        runCatching { call.execute() }
        return attempts.get()
    }

    @Test
    fun retryInterceptorRetriesALostHostWithBackoff() {
        val service = service(TestCommunicator().apply { retry = true; backoffMillis = 20; networkEventListener = lostHost })
        fail(2)

        val start = System.currentTimeMillis()
        assertEquals("paneer", service.item().execute().body()!!.name)

        // With a 20 ms backoff, the two waits must add up to at least 40 + 80 ms, so each wait
        // doubles: 40 ms before the first retry and 80 ms before the second.
        assertTrue(System.currentTimeMillis() - start >= 40 + 80)
        assertEquals(3, attempts.get())
        // One event per retry, not per attempt: 3 attempts give 2 events.
        assertEquals(2, TestKit.sent("network_kit_retry_attempted").size)
    }

    @Test
    fun retryInterceptorStopsWhenSpentOrNotAsked() {
        val service = service(TestCommunicator().apply { retry = true; networkEventListener = lostHost })

        fail(9)
        assertThrows(UnknownHostException::class.java) { service.item().execute() }
        // With no maxRetries set, 4 attempts means one first try plus three retries.
        assertEquals(4, attempts.get())
        assertEquals(1, TestKit.sent("network_kit_retry_exhausted").size)
        // maxRetries = 1 allows one retry, so 2 attempts.
        assertEquals(2, attempts(service(TestCommunicator().apply { retry = true; maxRetries = 1; networkEventListener = lostHost }).item()))
        assertEquals(1, attempts(service.plain()))
        // An IOException that is not an UnknownHostException is not retried.
        assertEquals(1, attempts(service.item(), IOException("other")))
        // @Retry alone does nothing unless the communicator sets retry.
        assertEquals(1, attempts(service(TestCommunicator().apply { networkEventListener = lostHost }).item()))
    }

    /** Enqueues the call, cancelling it once its outcome waits on the executor when [cancel] says so. */
    private fun enqueue(call: Call<Item>, cancel: Boolean = false): Any {
        var result: Any? = null
        call.enqueue(object : Callback<Item> {
            override fun onResponse(call: Call<Item>, response: Response<Item>) {
                // Requires the success callback to arrive on the main looper.
                check(Looper.myLooper() == Looper.getMainLooper())
                result = response.body()!!.name
            }

            override fun onFailure(call: Call<Item>, t: Throwable) {
                result = t
            }
        })
        if (cancel) {
            // Each pass sleeps only while the main looper is idle, so the loop runs through
            // quickly once the outcome is posted. The cancel then lands after the call has
            // finished but before the callback runs.
            repeat(1000) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }
            call.cancel()
        }
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun adaptedCallbackRetriesALostHost() {
        // Failures come from the config interceptor, above RetryInterceptor, so any retry seen
        // here comes from the adapted call.
        val service = interceptorService(TestCommunicator().apply { retry = true; retryAdapter = true })

        fail(2)
        assertEquals("paneer", enqueue(service.item()))
        assertEquals(3, attempts.get())
        assertEquals(2, TestKit.sent("network_kit_retry_attempted").size)

        fail(9)
        assertTrue(enqueue(service.item()) is UnknownHostException)
        assertEquals(4, attempts.get())
        // The exhausted event carries the request path in var2.
        assertEquals("/item", TestKit.sent("network_kit_retry_exhausted").single().fields["var2"])

        fail(9)
        assertTrue(enqueue(service.plain()) is UnknownHostException)
        assertEquals(1, attempts.get())

        fail(9, IOException("other"))
        assertEquals("other", (enqueue(service.item()) as IOException).message)
        assertEquals(1, attempts.get())

        fail(0)
        // The call itself succeeds (no failures), yet cancelling before delivery turns the outcome
        // into a "Cancelled" IOException.
        assertEquals("Cancelled", (enqueue(service.item(), cancel = true) as IOException).message)

        fail(2)
        var live: ApiResponse<Item>? = null
        // The LiveData adapter retries too: 2 failures and then a success, so 3 attempts.
        service.live().observeForever { live = it }
        idleUntil { live != null }
        assertEquals("paneer", (live as ApiResponse.Success).body!!.name)
        assertEquals(3, attempts.get())

        // retryAdapter without retry makes only one attempt.
        val disabled = interceptorService(TestCommunicator().apply { retryAdapter = true })
        fail(9)
        assertTrue(enqueue(disabled.item()) is UnknownHostException)
        assertEquals(1, attempts.get())
    }
}
