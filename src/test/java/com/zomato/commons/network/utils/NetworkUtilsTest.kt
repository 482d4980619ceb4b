/*
 * Checks the URL, date, VPN, connectivity and package helpers. Queries are merged and parsed into
 * maps, a date string is parsed and a failure is reported, VPN failure is judged from response
 * headers and status, and the active network type becomes a state string under Robolectric's
 * shadow ConnectivityManager. Tests whose helpers read kit state or the context call
 * TestKit.initTag first.
 */
package com.zomato.commons.network.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import com.zomato.commons.TestCommunicator
import com.zomato.commons.TestKit
import com.zomato.commons.TestPreferences
import java.text.ParseException
import java.util.Date
import okhttp3.Headers.Companion.headersOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {

    @Test
    fun addOrUpdateUrlQueryMergesParameters() {
        // The null pair is skipped, a replaces the existing 1, and the output sorts keys (a, b, c)
        // and encodes & as %26.
        val url = NetworkUtils.addOrUpdateUrlQuery(
            "https://h.example/p?b=2&a=1", listOf(Pair("a", "9"), null, Pair("c", "x&y")))
        assertEquals("https://h.example/p?a=9&b=2&c=x%26y", url)
        assertEquals(mapOf("a" to "9", "b" to "2", "c" to "x&y"), NetworkUtils.getQueryMap(Uri.parse(url).encodedQuery))
        // An empty list leaves the URL with no '?' added.
        assertEquals("https://h.example/p", NetworkUtils.addOrUpdateUrlQuery("https://h.example/p", emptyList()))
    }

    @Test
    fun queriesAreParsed() {
        // A part with no '=' ("bad") is dropped, and %20 is decoded.
        assertEquals(mapOf("a" to "1", "b" to "x y"), NetworkUtils.getQueryMap("a=1&b=x%20y&bad"))
        assertEquals(emptyMap<String, String>(), NetworkUtils.getQueryMap(""))
        // For a repeated key, the first value wins: a is 1, not 2.
        assertEquals(mapOf("a" to "1", "b" to "3"), NetworkUtils.getMapFromUri(Uri.parse("https://h.example/?a=1&a=2&b=3")))
        val params = UrlUtil.getQueryParams("d=&b=2&a=x%20y&c&e=1=2", true)
        // Keys come back sorted. "c" with no '=', "d=" and "e=1=2" all give an empty value.
        assertEquals(listOf("a", "b", "c", "d", "e"), params.keys.toList())
        assertEquals(listOf("x y", "2", "", "", ""), params.values.toList())
        // With false, values stay encoded.
        assertEquals("x%20y", UrlUtil.getQueryParams("a=x%20y", false)["a"])
        // A malformed escape is kept as written instead of failing the parse.
        assertEquals(mapOf("a" to "%zz", "b" to "1"), UrlUtil.getQueryParams("a=%zz&b=1", true))
    }

    @Test
    fun checksDatesAndVpn() {
        val communicator = TestCommunicator()
        TestKit.initTag(TestPreferences("http://127.0.0.1/"), communicator)
        assertTrue(NetworkUtils.isCdnCall("https://img.foodappcdn.example/a.png"))
        assertFalse(NetworkUtils.isCdnCall("https://api.foodapp.example/a"))

        // The deprecated constructor counts years from 1900 and months from zero, so 124, 1, 29
        // means 29 February 2024.
        @Suppress("DEPRECATION")
        assertEquals(Date(124, 1, 29, 10, 30), NetworkUtils.getDateObject("2024-02-29 10:30", "yyyy-MM-dd HH:mm"))
        assertNull(NetworkUtils.getDateObject("soon", "yyyy-MM-dd"))
        // A parse failure gives null and hands the ParseException to the communicator.
        assertTrue(communicator.exceptions.single() is ParseException)

        assertTrue(NetworkUtils.getVpnConnectedStatus("1"))
        assertFalse(NetworkUtils.getVpnConnectedStatus(null))
        val vpn = headersOf("X-VPN-Active", "1")
        val edge = headersOf("Server", "AkamaiGHost")
        // It needs the VPN header, the Server header shown and status 403. A 500, or null VPN
        // headers, gives false.
        assertTrue(NetworkUtils.isVpnFailureError(vpn, edge, 403))
        assertFalse(NetworkUtils.isVpnFailureError(vpn, edge, 500))
        assertFalse(NetworkUtils.isVpnFailureError(null, edge, 403))
    }

    @Test
    fun networkStateFollowsConnectivity() {
        val context = TestKit.context
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // A connected NetworkInfo of the given type with subtype 0.
        fun network(type: Int) = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)

        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI))
        assertEquals("wifi", NetworkUtils.getNetworkState(context))
        assertTrue(NetworkUtils.isNetworkAvailable(context))
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE))
        // Mobile gives "mobile_" plus the subtype name and a trailing space. Subtype 0 is named
        // UNKNOWN.
        assertEquals("mobile_UNKNOWN ", NetworkUtils.getNetworkState(context))
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET))
        // A type the helper does not map, such as ethernet, gives "Unknown".
        assertEquals("Unknown", NetworkUtils.getNetworkState(context))
        connectivity.setActiveNetworkInfo(null)
        assertEquals("Not connected", NetworkUtils.getNetworkState(context))
        assertFalse(NetworkUtils.isNetworkAvailable(context))
    }

    @Test
    fun packagesAreFound() {
        TestKit.initTag(TestPreferences("http://127.0.0.1/"))
        val own = TestKit.context.packageName
        assertTrue(PackageUtil.doesPackageExist(own))
        assertFalse(PackageUtil.doesPackageExist("no.such.app"))
        // The array form is true when any package exists, and the filter keeps only the installed
        // ones.
        assertTrue(PackageUtil.doesPackageExist(arrayOf("no.such.app", own)))
        assertEquals(listOf(own), PackageUtil.filterExistingPackages(arrayOf("no.such.app", own)))
    }
}
