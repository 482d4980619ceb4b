/*
 * Adds headers to OkHttp request builders and passes auth failures and exceptions on to an
 * injected NetworkCommunicator. Header values come from the per-TAG config and headers in
 * NetworkConfigHolder, from OauthNetworkUtil and from cached installer and version data.
 * initialize stores the communicator and fills those caches, and setHTTPHeadersDH loads them again
 * lazily if they are still unset. Errors while loading or setting headers are logged through
 * NetworkConfigHolder.networkCommunicator, not through the communicator stored here.
 */
package com.zomato.commons.network

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.helpers.BasePreferencesManager
import com.zomato.commons.network.utils.HttpManagerConsts
import com.zomato.commons.network.utils.NetworkUtils
import com.zomato.commons.network.utils.OauthNetworkUtil
import java.util.Locale
import okhttp3.Request

object HttpManagerUtils {

    /**
     * Set only by initialize; while it is null, the forwarding methods do nothing and
     * shouldValidateVPNFailureError returns false.
     */
    private var communicator: NetworkCommunicator? = null
    /**
     * Read into a local before use, so the map that is checked for emptiness is the same map that
     * is iterated, even if another thread replaces it.
     */
    @Volatile
    var appStartHeaders: Map<String, String>? = null
    private var installerPackageName: String? = null
    /**
     * Zero means not loaded yet; setHTTPHeadersDH retries the load while it stays zero.
     */
    private var versionCode = 0

    /**
     * Applies the TAG's configured headers first and then appStartHeaders. Because header()
     * replaces by name, a start header such as "A" overrides a TAG header "A".
     */
    @JvmStatic
    fun setHTTPHeaders(builder: Request.Builder, TAG: String): Request.Builder {
        // The run block lets return@run skip only the TAG headers when there are none, while
        // appStartHeaders are still applied.
        run {
            val headersMap = NetworkConfigHolder.getHeaders(TAG)
            if (headersMap == null || headersMap.isEmpty()) {
                return@run
            }
            for ((key, value) in headersMap) {
                // Entries with an empty key or value are skipped. A rejected entry is logged, and
                // the remaining entries are still applied.
                if (key.isNotEmpty() && value.isNotEmpty()) {
                    try {
                        builder.header(key, value)
                    } catch (e: Exception) {
                        NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
                    }
                }
            }
        }
        val startHeaders = appStartHeaders
        if (startHeaders != null && !startHeaders.isEmpty()) {
            for ((key, value) in startHeaders) {
                builder.header(key, value)
            }
        }
        return builder
    }
    @JvmStatic
    fun getHttpHeaders(TAG: String): MutableMap<String, String>? {
        return NetworkConfigHolder.getHeaders(TAG)
    }
    /**
     * Sets a fixed set of API key, token, client, locale, version, installer and location headers
     * for the TAG and returns the same builder.
     */
    @JvmStatic
    fun setHTTPHeadersDH(builder: Request.Builder, TAG: String): Request.Builder {
        val config = NetworkConfigHolder.getConfig(TAG)

        val apiKey = config.API_KEY
        if (apiKey != null) {
            builder.header(HttpManagerConsts.X_ZOMATO_API_KEY, apiKey)
        }
        builder.header(HttpManagerConsts.X_ACCESS_TOKEN, OauthNetworkUtil.getOldAccessToken())
        builder.header(HttpManagerConsts.X_ZOMATO_ACCESS_TOKEN, OauthNetworkUtil.getZomatoAccessToken())
            .header(HttpManagerConsts.X_ZOMATO_REFRESH_TOKEN, OauthNetworkUtil.getZomatoRefreshToken())
            .header(HttpManagerConsts.X_ZOMATO_CLIENT_ID, OauthNetworkUtil.getZomatoClientId(TAG))
        builder.header(HttpManagerConsts.X_APP_LANGUAGE, NetworkUtils.getLocaleCode(Locale.getDefault().language, Locale.getDefault().country))

        val cid = config.CLIENT_ID
        if (cid != null) {
            builder.header(HttpManagerConsts.X_CLIENT_ID, cid)
        }
        val source = config.SOURCE
        if (source != null) {
            builder.header(HttpManagerConsts.USER_AGENT, source)
        }

        // Add app id
        builder.header(HttpManagerConsts.X_ZOMATO_UUID, BasePreferencesManager.getString("app_id", ""))

        // add app version
        val appVersionConfig = NetworkConfigHolder.getConfig(TAG)
        // The version is written with toString(). The beta header is added only for beta variants.
        builder.header(HttpManagerConsts.X_ZOMATO_APP_VERSION, appVersionConfig.VERSION.toString())
        if (appVersionConfig.IS_BETA_VARIANT) {
            builder.header(HttpManagerConsts.X_ZOMATO_BETA_APP_VERSION, appVersionConfig.BETA_VERSION.toString())
        }

        val zdev = config.ZDEV_AUTH
        // addHeader appends, so this Authorization value is added alongside any existing one. It
        // is used only on test builds with a ZDEV_AUTH pair, and only the pair's second element is
        // sent.
        if (config.IS_TEST_BUILD && zdev != null) {
            builder.addHeader(HttpManagerConsts.AUTHORIZATION, zdev.second)
        }
        // Covers calls made before initialize or after a failed load. The header is sent only when
        // a positive code was found.
        if (versionCode == 0) {
            loadVersionCode()
        }
        if (versionCode > 0) {
            builder.header(HttpManagerConsts.X_ZOMATO_APP_VERSION_CODE, versionCode.toString())
        }
        // Same lazy retry for the installer name. The header is sent only when a non-empty name is
        // known.
        if (TextUtils.isEmpty(installerPackageName)) {
            loadInstallerPackageName()
        }
        if (!TextUtils.isEmpty(installerPackageName)) {
            builder.header(HttpManagerConsts.X_INSTALLER_PACKAGE_NAME, installerPackageName!!)
        }

        // With no communicator, the null coordinate becomes the literal text "null" through
        // toString().
        builder.header(HttpManagerConsts.X_PRESENT_LAT, communicator?.latitudeForHeaders.toString())
        builder.header(HttpManagerConsts.X_PRESENT_LONG, communicator?.longitudeForHeaders.toString())

        return builder
    }

    /**
     * Asks the communicator to open login with the authentication-failed reason; any exception is
     * logged, not thrown.
     */
    @JvmStatic
    fun initiateLogin() {
        try {
            communicator?.openLogin(HttpManagerConsts.API_AUTHENTICATION_FAILED)
        } catch (e: Exception) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
        }
    }

    /**
     * Login is always initiated afterwards, even when the notification threw, because that
     * exception is caught first.
     */
    @JvmStatic
    fun onNetworkCallAuthenticationFailed() {
        try {
            communicator?.onNetworkCallAuthenticationFailed()
        } catch (e: Exception) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
        }
        initiateLogin()
    }

    @JvmStatic
    fun shouldValidateVPNFailureError() = communicator?.shouldValidateVPNFailureError() ?: false

    @JvmStatic
    fun logAndPrintException(t: Throwable?) {
        // A null throwable is ignored.
        t?.let { communicator?.logAndPrintException(it) }
    }

    /**
     * On an exception the previous cached value is kept. A missing package manager leaves the name
     * null.
     */
    fun loadInstallerPackageName() {
        try {
            val context: Context = NetworkKitInitializer.applicationContext
            val packageName = context.packageName
            installerPackageName = packageName?.let { context.packageManager?.getInstallerPackageName(it) }
        } catch (e: Exception) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
        }
    }

    /**
     * Only NameNotFoundException is caught here. A null PackageInfo keeps the previous
     * versionCode.
     */
    fun loadVersionCode() {
        try {
            val context: Context = NetworkKitInitializer.applicationContext
            val pkgName = context.packageName
            if (pkgName != null) {
                val pInfo = context.packageManager?.getPackageInfo(pkgName, 0)
                versionCode = pInfo?.versionCode ?: versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
        }
    }

    /**
     * Stores the communicator first and then fills both caches, so headers built afterwards need
     * no lazy load.
     */
    fun initialize(communicator: NetworkCommunicator?) {
        this.communicator = communicator
        loadInstallerPackageName()
        loadVersionCode()
    }

    /**
     * Read from Settings.Secure on every access; nothing is cached.
     */
    val androidID: String
        get() = Settings.Secure.getString(
            NetworkKitInitializer.applicationContext
                .contentResolver, Settings.Secure.ANDROID_ID
        )

    /**
     * Reports whether a VPN transport is seen. On a SecurityException it logs and returns false,
     * and it also returns false when the connectivity service is unavailable.
     */
    fun isVpnActive(): Boolean {
        try {
            val connectivityManager = NetworkKitInitializer.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            // From API 23 only the active network is checked. A null result from
            // getNetworkCapabilities counts as no VPN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                return networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: return false
            } else {
                // Before API 23 every network is scanned, and the first VPN found returns true.
                for (network in connectivityManager.allNetworks) {
                    // A network without capabilities ends the check as inactive
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                        ?: return false
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true
                    }
                }
            }
            // Reached when no network was found to have a VPN transport, including when there are
            // no networks at all.
            return false
        } catch (e: SecurityException) {
            NetworkConfigHolder.networkCommunicator?.logAndPrintException(e)
            return false
        }
    }
}
