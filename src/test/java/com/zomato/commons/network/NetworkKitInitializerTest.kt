/*
 * Exercises the four NetworkKitInitializer entry points and the guard around tags that were never
 * initialised. Each entry point gets its own fresh tag, so the Retrofit and pinning state stored
 * per tag can be checked alone. The plain initialize path and the library-with-pinning path are
 * expected to turn pinning on, and the two without-pinning paths to leave it off. A second
 * initialisation of a tag must keep its first NetworkConfig. Asking RetrofitHelper for a service
 * on an unknown tag must throw and send exactly one TagInitializeException report.
 */
package com.zomato.commons.network

import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.helpers.BasePreferencesManager
import com.zomato.commons.network.retrofit.RetrofitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkKitInitializerTest {

    interface AnyService

    private val context = TestKit.context

    @Test
    fun eachInitializerBuildsTheClientsAndRetrofitsOfItsTag() {
        BasePreferencesManager.Initialize(context)
        val communicator = TestCommunicator()
        val pinned = TestKit.newTag()
        val app = TestKit.newTag()
        val library = TestKit.newTag()
        val libraryPinned = TestKit.newTag()

        NetworkKitInitializer.initialize(context, config(), communicator, pinned, null, null)
        NetworkKitInitializer.initializeAppWithoutPinning(context, config(), communicator, app)
        NetworkKitInitializer.initializeLibraryWithoutPinning(context, config(), library, communicator)
        NetworkKitInitializer.initializeLibraryWithPinning(context, config(), libraryPinned, communicator)

        for (tag in listOf(pinned, app, library, libraryPinned)) {
            assertTrue(tag, RetrofitHelper.isRetrofitInitialised(tag))
        }
        // initialize read the app's pin set: pinning is on and the pinning client holds its pins.
        assertTrue(HttpManager.getTagSpecificSharedPrefSSLState(pinned))
        assertEquals(listOf("localhost"), HttpManager.getPinningClient(pinned).certificatePinner.pins.map { it.pattern })
        assertFalse(HttpManager.getTagSpecificSharedPrefSSLState(app))
        assertFalse(HttpManager.getTagSpecificSharedPrefSSLState(library))
        assertTrue(HttpManager.getTagSpecificSharedPrefSSLState(libraryPinned))
    }

    @Test
    fun aSecondInitialisationKeepsTheFirstConfig() {
        // The tag starts with the /first/ server, and the call below passes /second/. Port 1 is
        // never called; the path only tells the two configs apart.
        val tag = TestKit.initTag(TestPreferences("http://localhost:1/first/"))

        NetworkKitInitializer.initializeAppWithoutPinning(context, config("http://localhost:1/second/"), TestCommunicator(), tag)

        assertEquals("http://localhost:1/first/", NetworkConfigHolder.getApiServer(tag))
    }

    @Test
    fun anUnknownTagIsRefusedAndReported() {
        // Another tag is set up first, so the kit itself is initialised and the failure can only
        // come from the unknown tag name.
        TestKit.initTag(TestPreferences("http://localhost:1/"))

        assertThrows(RetrofitHelper.TagInitializeException::class.java) {
            RetrofitHelper.createRetrofitService(AnyService::class.java, "never-initialised")
        }
        // One failed lookup gives exactly one report.
        assertEquals(1, TestKit.sent("TagInitializeException").size)
    }

    /**
     * By default every config names a server on localhost port 1, which these tests never call.
     */
    private fun config(server: String = "http://localhost:1/") = NetworkConfig(TestPreferences(server))
}
