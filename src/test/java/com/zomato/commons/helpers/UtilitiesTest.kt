/*
 * Covers small helpers: number formatting and parsing, a string-based object serializer, Kotlin
 * extensions on strings, lists, maps and views, an async Handler factory, and ZLogger. Each test
 * calls the static helpers directly. The logger test flips a global flag and restores it in a
 * finally block so later tests stay quiet.
 */
package com.zomato.commons.helpers

import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import com.zomato.commons.TestKit
import com.zomato.commons.logging.ZLogger
import java.text.ParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {

    @Test
    fun numbersAreFormattedAndParsed() {
        // Counts of a thousand or more get a K or M suffix. 1,500 becomes 1.5K, while 1,050,000
        // becomes 1M, so one decimal is shown only when it is not zero. Negatives pass through
        // unchanged.
        val counts = listOf(999, 1000, 1500, 1_050_000, 2_500_000, -5).map(NumberUtils::getFormattedCount)
        assertEquals(listOf("999", "1K", "1.5K", "1M", "2.5M", "-5"), counts)
        assertEquals("12,345", NumberUtils.getCommaSeparatedValue(12345))
        // Every non-digit is stripped, including the rupee sign, the comma and the decimal point,
        // so 1,200.50 becomes 120050. Null gives an empty string.
        assertEquals("120050", NumberUtils.getCleanAmountInDigitsOnly("\u20B91,200.50"))
        assertEquals("", NumberUtils.getCleanAmountInDigitsOnly(null))
        assertEquals(1234, NumberUtils.getIntFromString("1,234"))
        assertEquals(0, NumberUtils.getIntFromString(" "))
        // Commas are accepted and blank input gives 0, but text with no leading number throws
        // ParseException.
        assertThrows(ParseException::class.java) { NumberUtils.getIntFromString("abc") }
    }

    @Test
    fun objectSerializerRoundTrip() {
        val trace = StackTrace("a.kt", "run", 7)
        val back = ObjectSerializer.deserialize<StackTrace>(ObjectSerializer.serialize(trace))!!
        assertEquals(listOf("a.kt", "run", 7), listOf(back.file_path, back.function_name, back.line_number))
        // Null serializes to an empty string, and empty or malformed input deserializes to null
        // instead of throwing.
        assertEquals("", ObjectSerializer.serialize<StackTrace>(null))
        assertNull(ObjectSerializer.deserialize<StackTrace>(""))
        assertNull(ObjectSerializer.deserialize<StackTrace>("not a stream"))
    }

    @Test
    fun kotlinExtensionsAndLists() {
        assertEquals("Paneer Tikka", "paneer tikka".toTitleCase())
        assertTrue("123".isNumeric())
        assertFalse("12a".isNumeric() || "".isNumeric())
        assertEquals("b", listOf("a", "b").getSafely(1))
        // getSafely returns null both for an out-of-range index and for a null list.
        assertNull(listOf("a").getSafely(1) ?: (null as List<String>?).getSafely(0))
        assertTrue((null as List<Int>?).isNullOrEmpty() && emptyList<Int>().isNullOrEmpty())
        assertEquals("v", mapOf("k" to "v").toBundle().getString("k"))
        assertTrue((null as Map<String, String>?).toBundle().isEmpty)
        val seen = mutableListOf<Int>()
        // The lambda gets indices from last to first, here 1 then 0.
        listOf(10, 20).reverseForEachIndexed { i, _ -> seen += i }
        assertEquals(listOf(1, 0), seen)
        val text = TextView(TestKit.context).apply { setVisibilityAndText("") }
        assertEquals(View.GONE, text.visibility)

        // Removing the last and then the first item from 1, 2, 3 leaves 2; on an empty list both
        // calls do nothing.
        assertEquals(listOf(2), mutableListOf(1, 2, 3).apply { removeLastItem(); removeFirstItem() })
        assertTrue(mutableListOf<Int>().apply { removeLastItem(); removeFirstItem() }.isEmpty())
    }

    @Test
    fun asyncHandlerRunsOnItsLooper() {
        val handler = HandlerHelpers.getAsyncHandler(Looper.getMainLooper())
        var ran = false
        val message = Message.obtain(handler) { ran = true }
        handler.sendMessage(message)
        // The handler from getAsyncHandler marks each message it sends as asynchronous; the
        // callback runs only once the looper is idled.
        assertTrue(message.isAsynchronous)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
    }

    @Test
    fun zLoggerLogsOnlyWhenEnabled() {
        ShadowLog.clear()
        ZLogger.LOG_ENABLED = false
        ZLogger.log("t", "hidden")
        ZLogger.LOG_ENABLED = true
        try {
            ZLogger.log("t", "shown")
            ZLogger.log("t", null as String?)
            ZLogger.log("caller")
            ZLogger.eLog("t", "bad")
        } finally {
            ZLogger.LOG_ENABLED = false
        }
        val logs = ShadowLog.getLogs().filter { it.tag == "t" || it.tag == ZLogger.LOG_TAG }
        // The null message logs nothing. The tag-less call is logged under LOG_TAG and prefixed
        // with the calling class and method names.
        assertEquals(listOf("shown", "${javaClass.name} - zLoggerLogsOnlyWhenEnabled: caller", "bad"), logs.map { it.msg })
    }
}
