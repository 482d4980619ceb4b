/*
 * Exercises two preference stores. The first is a static manager over SharedPreferences that must
 * be initialised with a context. The second is a SharedPreferences wrapper that encrypts into a
 * plain delegate. Manager tests cover typed round trips, an interaction-id set that grows, and the
 * defaults returned when its prefs field is null. The wrapper test compares what the delegate
 * physically holds with what the wrapper reads back.
 */
package com.zomato.commons.helpers

import android.provider.Settings
import com.zomato.commons.TestKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    @Test
    fun appStoresAndReadsEachType() {
        BasePreferencesManager.Initialize(TestKit.context)
        BasePreferencesManager.putString("s", "v")
        BasePreferencesManager.putInt(BasePreferencesManager.CITY_ID, 4)
        BasePreferencesManager.putLong("l", 5L)
        BasePreferencesManager.putFloat("f", 1.5f)
        BasePreferencesManager.putBoolean("b", true)
        BasePreferencesManager.setInteractionId("i1")
        // The second id is added to the stored set instead of replacing the first, as the set
        // assertion below expects.
        BasePreferencesManager.setInteractionId("i2")

        assertEquals("v", BasePreferencesManager.getString("s", null))
        assertEquals(4, BasePreferencesManager.getCurrentCityId())
        assertEquals(5L, BasePreferencesManager.getLong("l", 0))
        assertEquals(1.5f, BasePreferencesManager.getFloat("f", 0f))
        assertTrue(BasePreferencesManager.getBoolean("b", false))
        assertEquals(setOf("i1", "i2"), BasePreferencesManager.getInteractionIds())
        BasePreferencesManager.remove("s")
        assertFalse(BasePreferencesManager.containsKey("s"))
    }

    @Test
    fun defaultsBeforeInitialize() {
        val saved = BasePreferencesManager.prefs
        // Nulling prefs models calls made before Initialize: writes are dropped and getters return
        // their defaults, with -1 for the city id. The finally block restores the field so later
        // tests see an initialised manager.
        BasePreferencesManager.prefs = null
        try {
            BasePreferencesManager.putString("s", "v")
            assertEquals("d", BasePreferencesManager.getString("s", "d"))
            assertEquals(-1, BasePreferencesManager.getCurrentCityId())
            assertTrue(BasePreferencesManager.getBoolean("b", true))
            assertEquals(setOf("x"), BasePreferencesManager.getStringSet("set", setOf("x")))
        } finally {
            BasePreferencesManager.prefs = saved
        }
    }

    @Test
    fun betterSharedPreferencesStoresEncrypted() {
        val context = TestKit.context
        // ANDROID_ID is fixed before the wrapper is built, so every run sees the same device
        // identifier.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d")
        val delegate = context.getSharedPreferences("better", 0)
        val prefs = BetterSharedPreferences(context, delegate)
        prefs.edit().putString("s", "v").putInt("i", 3).putBoolean("b", true).commit()
        // This write bypasses the wrapper, modelling an unencrypted int left in the delegate from
        // earlier storage.
        delegate.edit().putInt("plain", 7).commit()

        // The delegate never holds plain values: both the string and the int are stored as strings
        // that differ from their plain forms.
        assertNotEquals("v", delegate.getString("s", null))
        assertNotEquals("3", delegate.getString("i", null))
        assertEquals("v", prefs.getString("s", null))
        assertEquals(3, prefs.getInt("i", 0))
        assertTrue(prefs.getBoolean("b", false))
        assertEquals("d", prefs.getString("missing", "d"))
        // A plain int from before is read, then kept encrypted.
        assertEquals(7, prefs.getInt("plain", 0))
        // The repeated read checks that the value survives being rewritten in encrypted form.
        assertEquals(7, prefs.getInt("plain", 0))
        assertNotEquals("7", delegate.getString("plain", null))
        // A string that does not decrypt here (another device's) gives the default; a string set is read as stored.
        delegate.edit().putString("foreign", "b3RoZXI=").putStringSet("set", setOf("x")).commit()
        assertEquals(5, prefs.getInt("foreign", 5))
        // all decrypts string entries but passes the string set through exactly as the delegate
        // stored it.
        assertEquals(setOf("x"), prefs.all["set"])
        assertEquals("v", prefs.all["s"])
    }
}
