/*
 * Checks the LiveData call adapter. A service method returning LiveData of ApiResponse delivers
 * Success with the parsed body, an Error holding HttpException for an HTTP error code, or an Error
 * holding the thrown exception when the call fails. A LiveData of any other type is refused when
 * the service method is called. observe() waits on the main looper until the first value arrives.
 */
package com.zomato.commons.network.retrofit

import androidx.lifecycle.LiveData
import com.zomato.commons.TestKit
import com.zomato.commons.idleUntil
import com.zomato.commons.TestPreferences
import com.zomato.commons.network.retrofit.RetrofitHelperTest.Item
import java.io.IOException
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class LiveDataCallAdapterTest {

    interface LiveService {
        @GET("item")
        fun item(): LiveData<ApiResponse<Item>>

        @GET("item")
        fun plain(): LiveData<String>
    }

    private val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    /**
     * observeForever needs no lifecycle owner; idleUntil runs the main looper until the value is
     * set.
     */
    private fun observe(data: LiveData<ApiResponse<Item>>): ApiResponse<Item> {
        var result: ApiResponse<Item>? = null
        data.observeForever { result = it }
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun liveDataDeliversTheBodyOrTheError() {
        var lost = false
        val prefs = TestPreferences(server.url("/").toString())
        // While lost is true, every call fails with IOException("lost") before it reaches the
        // server.
        prefs.interceptorList = listOf(Interceptor { if (lost) throw IOException("lost") else it.proceed(it.request()) })
        val tag = TestKit.initTag(prefs)
        val service = RetrofitHelper.createRetrofitService(LiveService::class.java, tag)

        server.enqueue(MockResponse.Builder().body("""{"name":"paneer"}""").build())
        assertEquals("paneer", (observe(service.item()) as ApiResponse.Success).body!!.name)

        server.enqueue(MockResponse.Builder().code(500).build())
        // An HTTP 500 comes back as an Error whose HttpException carries the code.
        assertEquals(500, ((observe(service.item()) as ApiResponse.Error).error as HttpException).code())

        lost = true
        // A thrown exception is passed through as the Error itself, keeping its message.
        assertEquals("lost", (observe(service.item()) as ApiResponse.Error).error.message)
    }

    @Test
    fun liveDataOfAnotherTypeIsRefused() {
        val tag = TestKit.initTag(TestPreferences(server.url("/").toString()))
        val service = RetrofitHelper.createRetrofitService(LiveService::class.java, tag)

        // The refusal happens when the method is called, before any request is made.
        val e = assertThrows(IllegalArgumentException::class.java) { service.plain() }

        // Retrofit wraps the adapter factory's exception, so its message is read from the cause.
        assertEquals("type must be a resource", e.cause!!.message)
    }
}
