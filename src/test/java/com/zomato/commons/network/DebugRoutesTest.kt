/*
 * Tests debug and test-build routing in the network kit against a local MockWebServer. It covers
 * staging cookies, gateway rerouting, the zephyr client-certificate path, and the proxy set up
 * through CharlesProxyData. Services come from RetrofitHelper using a tag that TestKit or
 * NetworkKitInitializer registered. An extra interceptor records each URL after the kit's
 * rewrites, then reroutes the call to the local server, so hosts that do not exist still get an
 * answer. The TLS tests sign server and client certificates from a throwaway root CA.
 */
package com.zomato.commons.network

import android.util.Pair
import android.webkit.CookieManager
import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.helpers.BasePreferencesManager
import com.zomato.commons.network.retrofit.CharlesProxyData
import com.zomato.commons.network.retrofit.RetrofitHelper
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.ResponseBody
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

@RunWith(RobolectricTestRunner::class)
class DebugRoutesTest {

    interface Api {
        @GET
        fun get(@Url url: String): Call<ResponseBody>
    }

    private val server = MockWebServer()
    private val seen = CopyOnWriteArrayList<HttpUrl>()

    /** Records each URL after the kit's rewrites and sends the call to the local server instead. */
    private val toLocal = Interceptor { chain ->
        val url = chain.request().url
        seen += url
        val local = server.url("/")
        // Only the scheme, host and port are swapped, so the path and query the kit produced reach
        // the server unchanged.
        val rerouted = url.newBuilder().scheme(local.scheme).host(local.host).port(local.port).build()
        chain.proceed(chain.request().newBuilder().url(rerouted).build())
    }

    /**
     * A self-signed root allowed to sign leaf certificates but no intermediate CAs.
     */
    private val root = HeldCertificate.Builder().certificateAuthority(0).build()

    /**
     * A leaf certificate valid for the given host names and signed by root; with no hosts it
     * serves as the client certificate.
     */
    private fun signed(vararg hosts: String) = HeldCertificate.Builder()
        .apply { hosts.forEach { addSubjectAlternativeName(it) } }.signedBy(root).build()

    private fun ok() = MockResponse.Builder().body("ok").build()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() {
        server.close()
        // The gateway test writes this key into the shared preferences, so it is removed after
        // every test.
        BasePreferencesManager.remove("ZDEV_GATEWAY_ROUTING_CONTEXT")
    }

    @Test
    fun stagingCookieIsTheOnlyCookieAndReachesTheWebView() {
        val prefs = TestPreferences(server.url("/").toString()).apply { staging = true; cookie = Pair("stage", "s1") }
        val tag = TestKit.initTag(prefs)
        server.enqueue(MockResponse.Builder().addHeader("Set-Cookie", "sid=server").body("ok").build())
        server.enqueue(ok())

        val api = RetrofitHelper.createRetrofitService(Api::class.java, tag)
        api.get("a").execute()
        api.get("b").execute()

        // Both requests carry only the staging cookie: the sid cookie the server set on the first
        // response is never sent back.
        assertEquals("stage=s1", server.takeRequest().headers["Cookie"])
        assertEquals("stage=s1", server.takeRequest().headers["Cookie"])
        NetworkConfigHolder.setWebViewCookie(tag)
        // setWebViewCookie copies the staging cookie into the WebView CookieManager for the web
        // host.
        assertEquals("stage=s1", CookieManager.getInstance().getCookie("https://www.foodapp.example/"))
    }

    @Test
    fun testBuildRoutesGatewayPathsToTheStagingGatewayUnlessAnotherZdevIsSet() {
        val other = "https://zdev.other.example/"
        // With no zdev or with the staging gateway, gw and gateway paths are sent to the staging
        // gateway; with another zdev URL the host is left alone.
        for (zdevUrl in listOf(null, "https://gateway.staging.example/", other)) {
            val prefs = TestPreferences(server.url("/").toString()).apply {
                testBuild = true
                zdev = zdevUrl?.let { Pair(it, "auth") }
                interceptorList = listOf(toLocal)
            }
            val tag = TestKit.initTag(prefs)
            BasePreferencesManager.putString("ZDEV_GATEWAY_ROUTING_CONTEXT", "ctx")
            val api = RetrofitHelper.createRetrofitService(Api::class.java, tag)
            seen.clear()
            for (path in listOf("gw", "gateway")) {
                server.enqueue(ok())
                api.get("https://api.app.example/$path/menu").execute()
                val host = if (zdevUrl == other) "api.app.example" else "gateway.staging.example"
                assertEquals("https://$host/$path/menu", seen.last().toString())
                // Every rerouted or untouched request carries routing_context read from the
                // ZDEV_GATEWAY_ROUTING_CONTEXT preference.
                assertEquals("ctx", server.takeRequest().headers["routing_context"])
            }
        }
    }

    @Test
    fun zephyrPresentsTheClientCertificateAndClearsTheProxyPath() {
        // The server certificate names both localhost and the server's host name, so hostname
        // verification passes however the URL names it.
        val serverCert = signed("localhost", server.hostName)
        val clientCert = signed()
        server.useHttps(
            HandshakeCertificates.Builder().heldCertificate(serverCert).addTrustedCertificate(root.certificate)
                .build().sslSocketFactory()
        )
        // The handshake fails unless the client presents a certificate signed by root, which the
        // server trusts.
        server.requireClientAuth()
        // The platform's trust store holds the test root, as a device's would hold the real one.
        TestKit.withDeviceTrust(root.certificate) {
            val prefs = TestPreferences(server.url("/").toString()).apply { zephyr = true; interceptorList = listOf(toLocal) }
            val zephyrData = ZephyrSSLData(arrayOf(clientCert.certificate), clientCert.keyPair.private, arrayOf("zephyr"))
            BasePreferencesManager.Initialize(TestKit.context)
            val tag = TestKit.newTag()
            NetworkKitInitializer.initializeAppWithoutPinning(
                TestKit.context, NetworkConfig(prefs), TestCommunicator(), tag, zephyrData
            )
            server.enqueue(ok())
            server.enqueue(ok())

            val api = RetrofitHelper.createRetrofitService(Api::class.java, tag)
            // On the proxy staging host the leading zone-7 segment is removed before the call
            // leaves, giving /gw/menu.
            val response = api.get("https://proxy.staging.example/zone-7/gw/menu").execute()

            assertEquals("ok", response.body()!!.string())
            assertEquals("https://proxy.staging.example/gw/menu", seen.single().toString())
            // Another host keeps its path.
            assertEquals("ok", api.get("https://api.app.example/gw/menu").execute().body()!!.string())
            assertEquals("https://api.app.example/gw/menu", seen.last().toString())
            // The handshake of the first request shows that the client presented exactly
            // clientCert and nothing else.
            assertEquals(clientCert.certificate, server.takeRequest().handshake!!.peerCertificates.single())
        }
    }

    @Test
    fun charlesProxyCarriesCallsAndItsCertificateIsTrusted() {
        // The proxy answers as the real host would, with a certificate signed by its own root.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(signed("api.app.example")).build().sslSocketFactory())
        // The first exchange is the CONNECT that opens the tunnel; the second is the real request
        // inside it.
        server.enqueue(MockResponse.Builder().inTunnel().build())
        server.enqueue(ok())
        val communicator = TestCommunicator().apply { internalBuild = true; charlesProxy = true }
        val prefs = TestPreferences(server.url("/").toString())
        BasePreferencesManager.Initialize(TestKit.context)
        val tag = TestKit.newTag()
        // The proxy data gives the host, port and root certificate; the client must trust that
        // certificate to accept the proxy's TLS answer for api.app.example. The communicator's
        // internalBuild and charlesProxy flags are set as this path expects.
        NetworkKitInitializer.initializeAppWithoutPinning(
            TestKit.context, NetworkConfig(prefs), communicator, tag, null,
            CharlesProxyData(server.hostName, server.port, root.certificate, "charles")
        )

        val response = RetrofitHelper.createRetrofitService(Api::class.java, tag).get("https://api.app.example/menu").execute()

        assertEquals("ok", response.body()!!.string())
        assertEquals("CONNECT", server.takeRequest().method)
        // Inside the tunnel the request line carries only the path, /menu.
        assertEquals("/menu", server.takeRequest().url.encodedPath)
    }
}
