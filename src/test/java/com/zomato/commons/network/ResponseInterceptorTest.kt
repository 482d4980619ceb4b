/*
 * Checks that listeners added to ResponseInterceptor each see the status code of every response
 * made through a tag's Retrofit service, until they are removed. Codes records the codes it
 * receives, in order. The listeners and the ZLogger flag are held outside this test instance, so
 * tearDown removes both listeners and restores the logging flag.
 */
package com.zomato.commons.network

import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.logging.ZLogger
import com.zomato.commons.network.retrofit.RetrofitHelper
import com.zomato.commons.network.retrofit.RetrofitHelperTest.ItemService
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResponseInterceptorTest {

    class Codes : ResponseListener {
        val seen = ArrayList<Int>()

        override fun onResponse(response: Response) {
            seen += response.code
        }
    }

    private val server = MockWebServer()
    private val first = Codes()
    private val second = Codes()
    /**
     * The flag is read when the test instance is built, so tearDown can restore it after the test
     * turns logging on.
     */
    private val logging = ZLogger.LOG_ENABLED

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() {
        ZLogger.LOG_ENABLED = logging
        ResponseInterceptor.removeResponseListener(first)
        ResponseInterceptor.removeResponseListener(second)
        server.close()
    }

    @Test
    fun eachListenerSeesEachResponse() {
        ZLogger.LOG_ENABLED = true
        val tag = TestKit.initTag(TestPreferences(server.url("/").toString()))
        val service = RetrofitHelper.createRetrofitService(ItemService::class.java, tag)
        ResponseInterceptor.addResponseListener(first)
        ResponseInterceptor.addResponseListener(second)

        server.enqueue(MockResponse.Builder().body("{}").build())
        service.item().execute()
        // second is removed between the two calls. It misses the 404, while first sees both codes
        // in order.
        ResponseInterceptor.removeResponseListener(second)
        server.enqueue(MockResponse.Builder().code(404).build())
        service.item().execute()

        assertEquals(listOf(200, 404), first.seen)
        assertEquals(listOf(200), second.seen)
    }
}
