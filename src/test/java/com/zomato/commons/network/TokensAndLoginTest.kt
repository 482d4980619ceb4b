/*
 * Covers the token and login side of the kit, all driven by values stored through
 * BasePreferencesManager. The first test expects a token due for renewal to pass through the
 * communicator's refresh interceptor on both the Retrofit client and the pinning client. Once
 * dynamic renewal is on, it expects one auth failure and one login. The second test walks
 * OauthNetworkUtil's answers and the auth metrics through a series of stored states. The third
 * checks that the login service uses the OAuth URL, the communicator's cookie jar and the
 * configured headers, whether or not auth goes through the kit.
 */
package com.zomato.commons.network

import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.helpers.BasePreferencesManager
import com.zomato.commons.logging.AuthLogging
import com.zomato.commons.network.retrofit.RetrofitHelper
import com.zomato.commons.network.utils.OauthNetworkUtil
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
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
class TokensAndLoginTest {

    interface Api {
        @GET("token")
        fun token(): Call<ResponseBody>
    }

    private val server = MockWebServer()

    @Before
    fun setUp() = server.start()

    /** The preferences outlive the test: leave no session behind for other tests. */
    @After
    fun tearDown() {
        server.close()
        listOf("access_token", "uid", "zomato_access_token", "token_expires_at", "oauth_enabled", "access_uuid", "token_last_updated_at")
            .forEach(BasePreferencesManager::remove)
    }

    /**
     * Stores a logged-in session: a web token, uid 7, the new access token, and an expiry in epoch
     * seconds counted from now. For example, 600 stores the current second plus 600.
     */
    private fun logIn(expiresInSeconds: Long) {
        BasePreferencesManager.putString("access_token", "web")
        BasePreferencesManager.putInt("uid", 7)
        BasePreferencesManager.putString("zomato_access_token", "access")
        BasePreferencesManager.putString("token_expires_at", (System.currentTimeMillis() / 1000 + expiresInSeconds).toString())
    }

    @Test
    fun dueTokenOpensLoginOrGoesToTheRefreshInterceptorOnEveryMainClient() {
        val refreshed = AtomicInteger()
        val communicator = TestCommunicator().apply {
            refreshInterceptor = Interceptor { refreshed.incrementAndGet(); it.proceed(it.request()) }
        }
        val tag = TestKit.initTag(TestPreferences(server.url("/").toString()), communicator)
        // 600 seconds is below the 3000 that the next test already treats as due for renewal.
        logIn(expiresInSeconds = 600)
        // One response for each of the two calls below.
        repeat(2) { server.enqueue(MockResponse.Builder().body("ok").build()) }

        RetrofitHelper.createRetrofitService(Api::class.java, tag).token().execute()
        // This is turned on only before the second call, the one made on the pinning client.
        communicator.dynamicRenew = true
        HttpManager.getPinningClient(tag).newCall(Request.Builder().url(server.url("/token")).build()).execute()

        // Both calls pass through the refresh interceptor, one call per main client.
        assertEquals(2, refreshed.get())
        assertEquals(1, communicator.authFailures.get())
        assertEquals(listOf("API_Authentication_failed"), communicator.logins)
    }

    @Test
    fun tokenStateIsReadFromThePreferences() {
        TestKit.initTag(TestPreferences(server.url("/").toString()))
        // With no session stored, every answer is false.
        assertFalse(OauthNetworkUtil.isUserLoggedIn() || OauthNetworkUtil.isGuestLogin() || OauthNetworkUtil.shouldRenewAccessToken())

        // A web token and a uid with OAuth enabled, but no new access token, count as logged in
        // and as due for migration.
        BasePreferencesManager.putString("access_token", "web")
        BasePreferencesManager.putInt("uid", 7)
        BasePreferencesManager.putBoolean("oauth_enabled", true)
        assertTrue(OauthNetworkUtil.isUserLoggedIn() && OauthNetworkUtil.shouldMigrate())

        // Adding the access token with 7200 seconds left ends the migration, and renewal is not
        // yet due.
        logIn(expiresInSeconds = 7200)
        assertFalse(OauthNetworkUtil.shouldMigrate() || OauthNetworkUtil.shouldRenewAccessToken())
        // A last-update time one minute in the future makes renewal due, even though the expiry is
        // still far off.
        BasePreferencesManager.putLong("token_last_updated_at", System.currentTimeMillis() + 60_000)
        assertTrue(OauthNetworkUtil.shouldRenewAccessToken())
        // The last-update time is reset to 0 so only the expiry decides. With 3000 seconds left,
        // renewal is already due.
        BasePreferencesManager.putLong("token_last_updated_at", 0)
        logIn(expiresInSeconds = 3000)
        assertTrue(OauthNetworkUtil.shouldRenewAccessToken())

        // A guest id and a fixed expiry are stored so the metrics below can read them.
        BasePreferencesManager.putString("access_uuid", "guest-1")
        BasePreferencesManager.putString("token_expires_at", "1700000000")
        val fields = AuthLogging.authMetricsBuilder.fields
        for (name in listOf("isOauthFlowEnabled", "isUserLoggedIn", "isGuestUser", "oauthAccessTokenAvailable", "isWebTokenAvailable")) {
            assertEquals(name, true, fields[name])
        }
        // No refresh token is stored, so that field is false.
        assertEquals(false, fields["oauthRefreshTokenAvailable"])
        // The expiry, stored as a string, comes back in the metrics as a Long.
        assertEquals(1700000000L, fields["accessTokenExpiryTime"])

        // Without web-token flows, login rests on the new access token alone.
        val noWebTokens = object : NetworkCommunicator by TestCommunicator() {
            override fun isWebTokenFlowsEnabled() = false
        }
        NetworkKitInitializer.initializeAppWithoutPinning(
            TestKit.context, NetworkConfig(TestPreferences(server.url("/").toString())), noWebTokens, TestKit.newTag()
        )
        BasePreferencesManager.putString("access_token", "")
        assertTrue(OauthNetworkUtil.isUserLoggedIn())
        BasePreferencesManager.putString("zomato_access_token", "")
        assertFalse(OauthNetworkUtil.isUserLoggedIn())
    }

    @Test
    fun loginClientUsesTheOauthUrlTheLoginCookiesAndTheHeaders() {
        // This jar offers one login cookie for any host and saves nothing, so the Cookie header
        // shows whether the login client used the communicator's jar.
        val jar = object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {}
            override fun loadForRequest(url: HttpUrl) =
                listOf(Cookie.Builder().domain(url.host).name("login").value("c1").build())
        }
        // One pass runs with auth outside the kit and one with it going through the kit. Both
        // passes must produce the same request.
        for (throughKit in listOf(false, true)) {
            val base = TestCommunicator().apply { cookieJar = jar }
            val communicator = object : NetworkCommunicator by base {
                override fun isNetworkKitIntegrationInAuthEnabled() = throughKit
            }
            // The OAuth and API base URLs differ only in path, so the recorded path shows which
            // one the login client used.
            val oauth = server.url("/oauth/").toString()
            val prefs = TestPreferences(server.url("/api/").toString()).apply {
                oauthUrl = oauth
                headerMap["X-Test"] = "h"
            }
            // Each pass needs a fresh tag, because a second initialisation of a tag keeps its
            // first config.
            val tag = TestKit.newTag()
            NetworkKitInitializer.initializeAppWithoutPinning(TestKit.context, NetworkConfig(prefs), communicator, tag)
            server.enqueue(MockResponse.Builder().body("ok").build())

            RetrofitHelper.createLoginClientService(tag, Api::class.java).token().execute()

            val request = server.takeRequest()
            assertEquals("/oauth/token", request.url.encodedPath)
            assertEquals("login=c1", request.headers["Cookie"])
            assertEquals("h", request.headers["X-Test"])
        }
    }
}
