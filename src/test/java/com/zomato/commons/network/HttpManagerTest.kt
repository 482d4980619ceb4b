/*
 * Checks two HttpManager entry points against a local MockWebServer. The tests expect execute to
 * add the zdev Authorization header only to the test build's /zdev/ request, and simpleExecute to
 * answer on the tag's client and to give null for a null request. Every tag is built from
 * TestPreferences pointed at the server, so setUp must start the server before prefs() reads its
 * URL.
 */
package com.zomato.commons.network

import android.util.Pair
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpManagerTest {

    private val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.close()

    @Test
    fun executeAddsTheZdevAuthorizationOnlyToZdevUrlsOfTestBuilds() {
        val zdev = Pair("https://zdev.example/", "Bearer zdev")
        val testBuild = TestKit.initTag(prefs().apply { testBuild = true; this.zdev = zdev })
        val release = TestKit.initTag(prefs().apply { this.zdev = zdev })

        // The three calls run in this order: test build to /zdev/menu, test build to /menu, then
        // release build to /zdev/menu. The asserts below take the recorded requests in the same
        // order, so only the first one carries the header.
        for ((tag, path) in listOf(testBuild to "/zdev/menu", testBuild to "/menu", release to "/zdev/menu")) {
            server.enqueue(MockResponse.Builder().body("{}").build())
            // Each response is closed so its connection is released. The !! fails the test if
            // execute gives null.
            HttpManager.execute(Request.Builder().url(server.url(path)).build(), tag)!!.close()
        }

        assertEquals("Bearer zdev", server.takeRequest().headers["Authorization"])
        assertNull(server.takeRequest().headers["Authorization"])
        assertNull(server.takeRequest().headers["Authorization"])
    }

    @Test
    fun simpleExecuteAnswersOnTheTagsClientAndGivesNullWithoutARequest() {
        val tag = TestKit.initTag(prefs())
        server.enqueue(MockResponse.Builder().body("done").build())

        assertNull(HttpManager.simpleExecute(null, tag))
        assertEquals("done", HttpManager.simpleExecute(Request.Builder().url(server.url("/")).build(), tag)!!.body.string())
    }

    private fun prefs() = TestPreferences(server.url("/").toString())
}
