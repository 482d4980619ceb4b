/*
 * Checks the kit's HTTP response cache. A client built by the pinning initialiser stores cacheable
 * answers under ConsumerHttpResponseCache in the app cache directory and serves them again without
 * a network call. clearNetworkCache deletes a directory only when the communicator's CacheConfig
 * names it. TestKit.initTag registers the preferences and communicator that the kit reads before
 * either path is used.
 */
package com.zomato.commons.network

import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.network.retrofit.RetrofitHelper
import java.io.File
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class HttpCacheTest {

    interface Api {
        @GET("menu")
        fun menu(): Call<ResponseBody>
    }

    private val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    @Test
    fun pinningClientServesACacheableAnswerAgainFromTheAppCache() {
        val prefs = TestPreferences(server.url("/").toString())
        TestKit.initTag(prefs) // registers this test's communicator, which the pinning initialiser keeps
        val tag = TestKit.newTag()
        NetworkKitInitializer.initializeLibraryWithPinning(TestKit.context, NetworkConfig(prefs), tag)
        server.enqueue(MockResponse.Builder().addHeader("Cache-Control", "max-age=60").body("menu-1").build())
        // menu-2 would appear only if the cache were bypassed; max-age=60 keeps menu-1 fresh, so
        // the server sees one request.
        server.enqueue(MockResponse.Builder().body("menu-2").build())

        val api = RetrofitHelper.createRetrofitService(Api::class.java, tag)

        assertEquals("menu-1", api.menu().execute().body()!!.string())
        assertEquals("menu-1", api.menu().execute().body()!!.string())
        assertEquals(1, server.requestCount)
        assertTrue(File(TestKit.context.cacheDir, "ConsumerHttpResponseCache").list()!!.isNotEmpty())
    }

    @Test
    fun clearNetworkCacheDeletesTheConfiguredDirectoryOnly() {
        val dir = File(TestKit.context.cacheDir, "api-cache").apply { File(this, "sub").mkdirs() }
        File(dir, "sub/entry").writeText("x")
        TestKit.initTag(TestPreferences(server.url("/").toString()))
        // Without a CacheConfig naming api-cache, clearing leaves the directory and its nested
        // entry in place.
        RetrofitHelper.clearNetworkCache()
        assertTrue(dir.exists())

        // Once CacheConfig names the directory, clearing removes it together with its nested
        // subdirectory and file.
        TestKit.initTag(TestPreferences(server.url("/").toString()), TestCommunicator().apply { cache = CacheConfig(true, dir) })
        RetrofitHelper.clearNetworkCache()
        assertFalse(dir.exists())
    }
}
