/*
 * AppCommunicator and AppPreferences are the two objects the kit consults for behaviour and
 * settings. run() starts the local server first, because every base URL in AppPreferences comes
 * from the address the server binds. It then initialises two tags over that one URL. The pinned
 * tag serves the Retrofit MenuApi and the unpinned tag serves a raw HttpManager request, and one
 * dispatcher answers both. The trust-store properties are set inside startServer, before either
 * tag exists, and the recorded analytics events are read last, after every call has returned.
 */
package com.zomato.commons.example

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.Pair
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.library.zomato.jumbo2.Jumbo
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.helpers.BasePreferencesManager
import com.zomato.commons.network.HttpManager
import com.zomato.commons.network.NetworkConfig
import com.zomato.commons.network.NetworkKitInitializer
import com.zomato.commons.network.NetworkPreferencesInterface
import com.zomato.commons.network.retrofit.RetrofitHelper
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicBoolean
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.http.GET

/**
 * Plays the app under Robolectric: it hands the kit its communicator, preferences and two tags,
 * calls a small JSON API that a local HTTPS server on 127.0.0.1 serves with the certificate that
 * the app's pin set (assets/ssl_response.json) was made for, and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkKitExample {

    data class Dish(@Expose @SerializedName("name") val name: String?, @Expose @SerializedName("price") val price: Int)

    interface MenuApi {
        /**
         * Resolved against the server's base URL, which ends in a slash, this becomes /menu/dish:
         * the one path the dispatcher answers with 200.
         */
        @GET("menu/dish")
        fun dish(): Call<Dish>

        /**
         * No dispatcher branch matches /menu/missing, so this call always gets the 404 body.
         */
        @GET("menu/missing")
        fun missing(): Call<Dish>
    }

    /**
     * Answers the kit's questions with fixed values and turns its callbacks (login, exceptions,
     * messages, authentication failure) into console lines.
     */
    class AppCommunicator : NetworkCommunicator {
        override fun retryEnabled() = true
        override fun shouldEnableHappyEyeBalls() = false
        override fun getMaxRetryCount() = 3
        override fun getBaseRetryBackoffTime() = 100
        override fun getRetryAdapterEnabled() = false
        override fun isCronetDisabled() = true
        override fun isPinningDisabled() = false
        override fun shouldEnableCURLLogging() = false
        override fun shouldAddResponseToCurlLogger() = false
        override fun openLogin(context: Context, bundle: Bundle, source: String) = println("open login: $source")
        override fun openLogin(source: String) = println("open login: $source")
        override fun reInitNetworkKit() {}
        override val countryId = 1
        override val locationAccuracy = 20
        override val appVersion = "1.0.0"
        override fun getPageName(url: HttpUrl) = url.encodedPath
        override fun shouldLogJsonResponse() = false
        override fun logAndPrintException(throwable: Throwable) = println("exception: $throwable")
        override fun getLoginCookieJar() = CookieJar.NO_COOKIES
        override val runtimeHeaders = hashMapOf("X-App-Session" to "session-1")
        override val longitudeForHeaders = 77.59
        override val latitudeForHeaders = 12.97
        override fun parsingFailureDetected(e: Throwable) = println("parsing failure: $e")
        override fun tokenRefreshInterceptor(tag: String) = Interceptor { it.proceed(it.request()) }
        override fun isDynamicOAuthRenewTokenFlowEnabled() = false
        override val appType = "example"
        override fun getIsCharlesProxyEnabled() = false
        override fun logMessage(message: String) = println("kit: $message")
        override fun onNetworkCallAuthenticationFailed() = println("authentication failed")
        override fun shouldUseParsingLogicV2() = true
        override fun getComponentName() = "example"
        override fun getCurrentScreenInfo() = "MenuScreen"
        override fun startFirebasePerfTrace(request: Request) {}
        override fun stopFirebasePerfTrace(request: Request, response: Response?) {}
    }

    /**
     * One server URL is returned as the API endpoint, server, server without version and OAuth
     * base, so all of them point at the local server, and setAPIEndPoint moves them together.
     */
    class AppPreferences(private var server: String) : NetworkPreferencesInterface {
        private var pinningState = true
        private var zephyr = false
        override fun isStagingServerEnabled() = false
        override fun setStagingServerEnabled(enabled: Boolean) {}
        override fun getCookieName(): String? = null
        override fun setStagingServerCookieValue(cookieValue: String) {}
        override fun getCookieValue(): String? = null
        override fun setNetworkLogging(enabled: Boolean) {}
        override fun isNetworkLoggingEnabled() = false
        override fun getNetworkLogLevel() = 0
        override fun setNetworkLogLevel(level: Int) {}
        override fun getAPIEndPoint() = server
        override fun setAPIEndPoint(endPoint: String) { server = endPoint }
        override fun isTestBuild() = false
        override fun getGuestAccessToken(): String? = null
        override fun setGuestAccessToken(access_token: String?) {}
        override fun getApiKey() = "example-key"
        override fun getClientId() = "example-client"
        override fun getSource() = "example-app"
        override fun getAppVersion() = 100
        override fun setAppVersion(versionCode: Int) {}
        override fun setBetaAppVersion(versionCode: Int) {}
        override fun getBetaAppVersion() = 0
        override fun getServer() = server
        override fun getVersionString() = "1.0.0"
        override fun getZDEVAuth(): Pair<String, String>? = null
        override fun setZDEVAuth(authData: Pair<String, String>?) {}
        override fun getServerWithoutVersion() = server
        override fun isBetaVariant() = false
        override fun getOauthApiBaseUrl() = server
        override fun getSSLPinningState() = pinningState
        override fun setSSLPinningState(state: Boolean) { pinningState = state }
        override fun getHeaders() = hashMapOf("X-App-Name" to "example")
        override fun getInterceptors() = emptyList<Interceptor>()
        override fun getNetworkInterceptors() = emptyList<Interceptor>()
        override fun getCallTimeOut() = 20L
        override fun getConnectionTimeOut() = 10L
        override fun getReadTimeOut() = 10L
        override fun getWriteTimeOut() = 10L
        override fun setBetaEnabled(state: Boolean?) {}
        override fun isBetaEnabled() = false
        override fun getAdapters() = null
        override fun getConverterFactory() = null
        override fun getAuthenticator() = null
        override fun getZephyrEnabledState() = zephyr
        override fun setZephyrEnabledState(state: Boolean) { zephyr = state }
        override fun getHasReInitClientHappenedBefore() = AtomicBoolean(false)
        override fun getHasProcessedCertResponse() = AtomicBoolean(false)
        override fun shouldIncludeFieldsWithoutExposeAnnotation() = false
        override fun shouldEnableLongOrDoubleObjectToNumberStrategy() = false
        override fun isProtoEnabled() = false
        override fun shouldUseProtoGsonConverter() = false
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Called before any kit initialisation, as TestKit.initTag also does.
        BasePreferencesManager.Initialize(context)
        // Started first: the port is chosen at start, so the URL below exists only afterwards.
        val server = startServer(context)
        // The URL ends in a slash, which a Retrofit base URL needs and which lets url +
        // "menu/dish" below form the full path.
        val url = server.url("/").toString()
        val communicator = AppCommunicator()

        // Each tag gets its own AppPreferences over the same URL, so the two tags share no
        // preference object. "menu" is the tag set up through initialize, with pinning.
        NetworkKitInitializer.initialize(context, NetworkConfig(AppPreferences(url)), communicator, "menu", null, null)
        NetworkKitInitializer.initializeAppWithoutPinning(context, NetworkConfig(AppPreferences(url)), communicator, "menu-plain")
        val api = RetrofitHelper.createRetrofitService(MenuApi::class.java, "menu")

        // execute() runs on this thread; with the 200 body this prints Dish(name=Paneer tikka,
        // price=240).
        println("dish: ${api.dish().execute().body()}")
        println("headers the server saw:")
        // takeRequest returns the oldest request the server recorded, blocking while none has
        // arrived.
        server.takeRequest().headers.forEach { (name, value) -> println("  $name: $value") }
        // A 404 does not make execute() throw. body() is null and errorBody() holds {"message":"no
        // such dish"}, so this prints HTTP 404 and that text.
        val missing = api.missing().execute()
        println("missing dish: HTTP ${missing.code()} ${missing.errorBody()?.string()}")
        // Goes through the unpinned "menu-plain" tag, so the connection rests on the device trust
        // store that startServer set. use closes the response, and a null result prints nothing.
        HttpManager.execute(Request.Builder().url(url + "menu/dish").build(), "menu-plain")?.use {
            println("HttpManager.execute on menu-plain: ${it.code} ${it.body.string()}")
        }
        println("analytics events:")
        // Only these keys are printed. An event with none of them still prints, with an empty map.
        val shown = setOf("ename", "eventName", "var1", "var2", "responseCode", "pageName", "networkEngineVariant")
        Jumbo.sent.forEach { println("  ${it.table.name} ${it.table.fields.filterKeys(shown::contains)}") }
        server.close()
    }

    /**
     * The server presents the certificate of assets/local_server.pem, which the device is set up
     * to trust, as it would trust a real server's.
     */
    private fun startServer(context: Context): MockWebServer {
        // HeldCertificate.decode needs the PEM to hold both the certificate and its private key:
        // the server presents the one and signs the handshake with the other.
        val certificate = HeldCertificate.decode(context.assets.open("local_server.pem").reader().readText())
        val trustStore = File.createTempFile("device-trust", ".p12")
        // A PKCS12 store holding just this certificate is written to the temp file, which the
        // properties below make the JVM's default trust store.
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("local", certificate.certificate)
            trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        // Set before either tag is initialised in run(), so a default trust manager created
        // afterwards reads this store.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        Log.i("NetworkKitExample", "device trusts ${certificate.certificate.subjectX500Principal}")

        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            // The encoded path must match exactly. /menu/dish gets the 200 JSON body; any other
            // path, such as /menu/missing or /menu/dish/, gets 404.
            override fun dispatch(request: RecordedRequest) =
                if (request.url.encodedPath == "/menu/dish") {
                    MockResponse.Builder().body("""{"name":"Paneer tikka","price":240}""").build()
                } else {
                    MockResponse.Builder().code(404).body("""{"message":"no such dish"}""").build()
                }
        }
        // Port 0 lets the system pick a free port, which server.url then reports.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server
    }
}
