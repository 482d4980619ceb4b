/*
 * Drives the kit's certificate pinning end to end, using real TLS on local MockWebServer
 * instances. Each test initialises a fresh tag with the toCertApis interceptor, so certApis
 * answers with certAnswer, or with 500 when none is set. serve starts an HTTPS server that
 * presents a chosen key and can switch to another key after a number of connections. offMain runs
 * calls on a worker thread. The tests cover bundled and refreshed pins, the stored pin set, the
 * state flags, failure counting per URL, and the report to the communicator. tearDown closes every
 * server and empties PinningHelper's reinit set, since both outlive a test.
 */
package com.zomato.commons.network.certificatePinning

import android.content.Context
import com.library.zomato.jumbo2.Jumbo
import com.library.zomato.jumbo2.tables.EventName
import com.library.zomato.jumbo2.tables.NetworkEngineVariant
import com.library.zomato.jumbo2.tables.ReInitClientMechanism
import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.idleUntil
import com.zomato.commons.helpers.BasePreferencesManager
import com.zomato.commons.network.HttpManager
import com.zomato.commons.network.NetworkConfig
import com.zomato.commons.network.NetworkKitInitializer
import com.zomato.commons.network.retrofit.RetrofitHelper
import java.net.Socket
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocketFactory
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.TlsVersion
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

@RunWith(RobolectricTestRunner::class)
class PinningTest {

    interface Api {
        @GET
        fun get(@Url url: String): Call<ResponseBody>
    }

    private val context: Context = TestKit.context

    /** The key that the app's bundled pin set (assets/ssl_response.json) names. */
    private val bundled = HeldCertificate.decode(context.assets.open("local_server.pem").reader().readText())

    /** A key that the bundled pins don't name. */
    private val rotated = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

    private val communicator = TestCommunicator()
    private val servers = mutableListOf<MockWebServer>()

    /** The cert APIs, reached through the app's interceptor below; they fail unless a test sets pins. */
    private val certApis = MockWebServer()
    /**
     * The body certApis returns for every request. While it is null, certApis answers 500.
     */
    private var certAnswer: String? = null

    private val toCertApis = Interceptor { chain ->
        val url = chain.request().url
        // Any other host, such as the local HTTPS servers, passes through unchanged.
        if (!url.host.endsWith("service.example")) return@Interceptor chain.proceed(chain.request())
        // The original host becomes the path, so the requests certApis records show which host was
        // asked.
        chain.proceed(chain.request().newBuilder().url(certApis.url("/${url.host}")).build())
    }

    @Before
    fun setUp() {
        certApis.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                certAnswer?.let { MockResponse.Builder().body(it).build() } ?: MockResponse.Builder().code(500).build()
        }
        certApis.start()
        // Empties the pinning preference file, so no pin set stored by an earlier test is picked
        // up.
        context.getSharedPreferences(PinningConstants.SHARED_PREF_FILE_NAME, 0).edit().clear().commit()
    }

    @After
    fun tearDown() {
        (servers + certApis).forEach { it.close() }
        // The reinit set is held in PinningHelper, outside this instance, so it is emptied between
        // tests.
        PinningHelper.clientReinitSet.clear()
    }

    @Test
    fun pinnedCallsAnswerFromTheBundledKeyAndFailFromAnother() = TestKit.withDeviceTrust(bundled.certificate, rotated.certificate) {
        val tag = initialize()
        val api = RetrofitHelper.createRetrofitService(Api::class.java, tag)

        assertEquals("ok", offMain { api.get(serve(bundled)).execute().body()!!.string() })
        // With no certAnswer, certApis answers 500. No new pins arrive, and the pin error reaches
        // the caller.
        val failure = runCatching { offMain { api.get(serve(rotated)).execute() } }.exceptionOrNull()
        assertTrue(failure.toString(), failure is SSLPeerUnverifiedException)
    }

    @Test
    fun anSslFailureRefreshesThePinsOnceRetriesAndStoresThem() = TestKit.withDeviceTrust(rotated.certificate) {
        // certApis answers with a pin set that names the rotated key for localhost.
        certAnswer = pinSet(rotated)
        val tag = initialize()

        val body = offMain { RetrofitHelper.createRetrofitService(Api::class.java, tag).get(serve(rotated)).execute().body()!!.string() }

        assertEquals("ok", body)
        assertEquals(3, certApis.requestCount)
        // Only the first of the three answers is processed.
        assertEquals(1, TestKit.sent("SSLPinningMetric").count { it.fields["processedCertVariant"] != null })
        // The refreshed pins are stored encrypted, and a later initialisation prefers them to the bundled ones.
        val stored = context.getSharedPreferences(PinningConstants.SHARED_PREF_FILE_NAME, 0).getString(PinningConstants.SSL_SP_KEY_V2, "")!!
        assertFalse(stored.contains("localhost"))
        // SSLPrefHelper reads the store back for the tag. Its single server entry holds the
        // rotated key's hash without the sha256/ prefix, the same form pin() produces.
        assertEquals(listOf(pin(rotated)), SSLPrefHelper(context, tag).getFromPref()!!.servers!!.single().sha256!!.map { it.certificate })
        val later = initialize()
        // pinsOf puts the sha256/ prefix back, so the result matches what CertificatePinner.pin
        // returns.
        assertEquals(listOf(CertificatePinner.pin(rotated.certificate)), pinsOf(later))
        // The later tag found stored pins, so no event reports them missing.
        assertTrue(TestKit.sent("NoStoredPinsAvailable").isEmpty())
    }

    @Test
    fun pinningStateFollowsTheKillSwitchTheDisabledFlagAndTheInternalState() {
        // The state flag is the only thing read from this server, so it is never called.
        val prefs = TestPreferences("https://localhost/")
        // A stored pin set with sslPinning false works as a kill switch. It turns pinning off for
        // the new tag even though it was saved under the tag any.
        SSLPrefHelper(context, "any").saveToPref(SSLPinningResponse(servers = null, sslPinning = false))
        assertFalse(HttpManager.getTagSpecificSharedPrefSSLState(initialize(prefs)))
        // Clearing the store lifts the kill switch for the next initialisation.
        context.getSharedPreferences(PinningConstants.SHARED_PREF_FILE_NAME, 0).edit().clear().commit()

        assertTrue(HttpManager.getTagSpecificSharedPrefSSLState(initialize(prefs)))
        // With no kill switch, pinning is on unless the communicator disables it or reports an
        // internal build. An internal build whose preferences set pinning turns it back on.
        communicator.pinningDisabled = true
        assertFalse(HttpManager.getTagSpecificSharedPrefSSLState(initialize(prefs)))
        communicator.pinningDisabled = false
        communicator.internalBuild = true
        assertFalse(HttpManager.getTagSpecificSharedPrefSSLState(initialize(prefs)))
        prefs.pinning = true
        assertTrue(HttpManager.getTagSpecificSharedPrefSSLState(initialize(prefs)))
    }

    @Test
    fun aBrokenStoreFallsBackToTheBundledPins() {
        // A value that isn't encrypted text makes reading the store fail.
        context.getSharedPreferences(PinningConstants.SHARED_PREF_FILE_NAME, 0).edit()
            .putString(PinningConstants.SSL_SP_KEY_V2, "not encrypted").commit()

        val tag = initialize()

        // The read failure is reported once, and the pinner falls back to the bundled key.
        assertEquals(1, TestKit.sent("ENCRIPTED_SP_EXCEPTION").size)
        assertEquals(listOf(CertificatePinner.pin(bundled.certificate)), pinsOf(tag))
    }

    @Test
    fun fromTheThirdFailureOnAUrlTheCallIsNotRetriedAndThePlaceholderComesBack() = TestKit.withDeviceTrust(rotated.certificate) {
        val api = RetrofitHelper.createRetrofitService(Api::class.java, initialize())
        // then defaults to first, so every connection presents the rotated key, which no pin
        // names.
        val url = serve(rotated, times = 3)

        // The first two calls fail on the pins, and each one starts a pin refresh that gets 500
        // answers.
        repeat(2) {
            assertTrue(runCatching { offMain { api.get(url).execute() } }.exceptionOrNull() is SSLPeerUnverifiedException)
        }
        val third = offMain { api.get(url).execute() }

        // The third call is not retried. It returns a placeholder response with code 0 instead of
        // throwing.
        assertEquals(0, third.code())
        // Six requests in all: three for each of the first two failures, and none for the third
        // call.
        assertEquals(6, certApis.requestCount)
        assertEquals(1, TestKit.sent("SSLPinningMetric").count { it.fields["tryAgainShown"] == true && it.fields["appBlockerDisplayed"] == false })
    }

    @Test
    fun sslFailuresOfAllThreeCertApisReportThePinningFailureOnce() {
        val tag = initialize()
        // This URL is only recorded as failed; the test makes no request to it.
        val primary = "https://localhost:1/menu"
        try {
            // Each of the two rounds records a failure on the primary URL and on all three cert
            // APIs, after which isSSLFailed must hold. The communicator is still told only once.
            repeat(2) {
                PinningHelper.onSSLException(tag, primary, NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING, TlsVersion.TLS_1_3)
                for (certApi in listOf(PinningService.CERT1, PinningService.CERT2, PinningService.CERT3)) {
                    PinningHelper.onSSLException(tag, certApi, NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING, TlsVersion.TLS_1_3)
                }
                assertTrue(PinningHelper.isSSLFailed(tag, NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING, TlsVersion.TLS_1_3))
            }
            assertEquals(1, communicator.pinningFailures.get())
        } finally {
            // A report clears the recorded cert failures; the flag is reset for the other tests.
            PinningHelper.onAPISuccessfull(primary)
            PinningHelper.sslFailure.set(false)
            PinningHelper.onSSLPinningFailure()
            PinningHelper.sslFailure.set(false)
        }
    }

    @Test
    fun executeOnAnSslFailureForcesTheCertApisSwapsThePinnerAndRetries() = TestKit.withDeviceTrust(bundled.certificate, rotated.certificate) {
        val tag = initialize()
        // Kept so the test can show later that the tag's clients were rebuilt with a new pinner.
        val pinner = HttpManager.getPinningClient(tag).certificatePinner
        // The server presents a key that the pins don't name until the tag's clients are rebuilt.
        val url = serve(rotated, times = 2, then = bundled)

        // The test expects execute to catch the pin failure, force the cert APIs and retry on
        // rebuilt clients. A later connection presents the bundled key, so the retry answers ok.
        assertEquals("ok", offMain { HttpManager.execute(Request.Builder().url(url).build(), tag)!!.body.string() })

        assertTrue(communicator.exceptions.any { it is SSLPeerUnverifiedException })
        assertNotSame(pinner, HttpManager.getPinningClient(tag).certificatePinner)
        assertTrue(Jumbo.sent.any { it.table.fields["eventName"] == EventName.FETCH_CERT && it.table.fields["certFetchMechanism"] == null })
        assertTrue(Jumbo.sent.any { it.table.fields["reInitClientMechanism"] == ReInitClientMechanism.REFLECTION_INIT })
        // The forced cert API calls run in the background: three more reach the cert APIs.
        offMain { repeat(500) { if (certApis.requestCount < 6) Thread.sleep(10) } }
        assertEquals(6, certApis.requestCount)
        // A later forced refresh for the same host reaches them again.
        PinningHelper.forceCallCertApis(tag, "localhost")
        offMain { repeat(500) { if (certApis.requestCount < 9) Thread.sleep(10) } }
        // The second forced refresh raises the count from 6 to 9.
        assertEquals(9, certApis.requestCount)
    }

    @Test
    fun aBreachedUrlIsClearedOnceItIsReported() {
        val tag = initialize()
        // Three failures on the /a path of one host and port.
        repeat(3) {
            PinningHelper.onSSLException(tag, "https://localhost:2/a", NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING, TlsVersion.TLS_1_3)
        }
        // The breach is reported for another path on the same host and port. Reporting it clears
        // it, so asking again gives false.
        assertTrue(PinningHelper.hasSslFailureLimitBreached(tag, "https://localhost:2/b", NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING))
        assertFalse(PinningHelper.hasSslFailureLimitBreached(tag, "https://localhost:2/b", NetworkEngineVariant.OKHTTP_ENGINE_WITH_PINNING))
    }

    /**
     * Sets up a fresh tag through the plain initialize path. The recorded events are emptied first
     * so each test sees only its own. toCertApis replaces any interceptors the preferences held.
     */
    private fun initialize(prefs: TestPreferences = TestPreferences("https://localhost/")): String {
        BasePreferencesManager.Initialize(context)
        Jumbo.sent.clear()
        val tag = TestKit.newTag()
        prefs.interceptorList = listOf(toCertApis)
        NetworkKitInitializer.initialize(context, NetworkConfig(prefs), communicator, tag, null, null)
        return tag
    }

    /**
     * Starts a server that presents first for the first connections, then then, and gives the URL
     * of its one path.
     */
    private fun serve(first: HeldCertificate, times: Int = Int.MAX_VALUE, then: HeldCertificate = first): String {
        // One socket factory per key. The server chooses one factory for each connection.
        val factories = listOf(first, then).map { HandshakeCertificates.Builder().heldCertificate(it).build().sslSocketFactory() }
        val connections = AtomicInteger()
        val server = MockWebServer()
        server.useHttps(object : SSLSocketFactory() {
            override fun createSocket(s: Socket, host: String?, port: Int, autoClose: Boolean): Socket =
                factories[if (connections.getAndIncrement() < times) 0 else 1].createSocket(s, host, port, autoClose)
            override fun getDefaultCipherSuites(): Array<String> = factories[0].defaultCipherSuites
            override fun getSupportedCipherSuites(): Array<String> = factories[0].supportedCipherSuites
            override fun createSocket(host: String, port: Int) = throw UnsupportedOperationException()
            override fun createSocket(host: String, port: Int, localHost: java.net.InetAddress, localPort: Int) = throw UnsupportedOperationException()
            override fun createSocket(host: java.net.InetAddress, port: Int) = throw UnsupportedOperationException()
            override fun createSocket(address: java.net.InetAddress, port: Int, localAddress: java.net.InetAddress, localPort: Int) = throw UnsupportedOperationException()
        })
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse.Builder().body("ok").build()
        }
        server.start()
        // Kept in servers so tearDown closes it.
        servers += server
        return server.url("/menu").toString()
    }

    /** Runs block off the main thread, as an app makes calls, while the main looper runs. */
    private fun <T> offMain(block: () -> T): T {
        val task = FutureTask(block)
        Thread(task).start()
        idleUntil { task.isDone }
        try {
            return task.get()
        } catch (e: ExecutionException) {
            // Rethrows the call's own exception, so tests can check its type, such as
            // SSLPeerUnverifiedException.
            throw e.cause!!
        }
    }

    /**
     * The base64 hash without the sha256/ prefix, the form used by the pin set JSON and the stored
     * server entries.
     */
    private fun pin(certificate: HeldCertificate) = CertificatePinner.pin(certificate.certificate).removePrefix("sha256/")

    /**
     * A pin set that turns pinning on and names only this key for localhost.
     */
    private fun pinSet(certificate: HeldCertificate) =
        """{"ssl_pinning":true,"servers":[{"domain":"localhost","sha256":[{"certificate":"${pin(certificate)}","date_of_expiry":"2056-01-01T00:00:00Z"}]}]}"""

    /**
     * Rebuilds pins in CertificatePinner.pin form from the tag's current pinning client.
     */
    private fun pinsOf(tag: String) = HttpManager.getPinningClient(tag).certificatePinner.pins.map { "sha256/" + it.hash.base64() }
}
