package com.zomato.commons.helpers

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import com.zomato.commons.network.NetworkConfigHolder
import java.util.Locale

//Generic extension
@Suppress("NOTHING_TO_INLINE")
inline fun <reified T> Boolean.then(param: T?): T? {
  // Returns param only when the receiver is true. For example, true.then(5) is 5 and false.then(5)
  // is null.
  return if (this) param else null
}

//String extensions\\
//Null safe String method
fun String?.nonNull() = if (TextUtils.isEmpty(this)) "" else this!!

//Title Case String method
fun String.toTitleCase(locale: Locale = Locale.US): String {
  // Splits on single spaces, so repeated spaces give empty words that are kept as they are. Only
  // each word's first character changes.
  return this.split(" ").joinToString(" ", transform = { it.capitalize(locale) })
}

//Adds String quotes " "
fun String.withQuotes() = "\"${this}\""

//Returns if String is Numeric
fun String.isNumeric() = !TextUtils.isEmpty(this) && TextUtils.isDigitsOnly(this)

// List extensions\\
//Extension on List to safeGet
fun <T> List<T>?.getSafely(index: Int): T? {
  // A null list or an out-of-range index gives null instead of throwing.
  return if (this.isSafeIndex(index)) this!![index] else null
}

//Extension on List to check isSafeIndex
fun <T> List<T>?.isSafeIndex(index: Int): Boolean {
  if (this == null) return false
  return index in this.indices
}

//Extension on List to check if isEmpty or null
fun <T> List<T>?.isNullOrEmpty(): Boolean {
  return this == null || this.isEmpty()
}

//Map extension\\
//Extension function to convert map<String, String> into Bundle
fun Map<String, String>?.toBundle(): Bundle {
  val result = Bundle()
  // A null or empty map yields an empty Bundle, never null.
  this?.takeUnless { it.isEmpty() }?.forEach { (key, value) ->
    result.putString(key, value)
  }
  return result
}

fun TextView.setVisibilityAndText(text: CharSequence) {
  // Empty text hides the view, but the text is still assigned.
  this.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
  this.text = text
}

/**
 * Zero counts as invalid, the same as null.
 */
fun Double?.isValid() = this != null && this != 0.0

fun Boolean?.toIntString() = if (this != null) if (this) "1" else "0" else ""

fun Context.isScreenReaderOn(): Boolean {
  try {
    val am = this.applicationContext?.getSystemService(
      Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    // Touch exploration is the screen-reader signal. A failure is logged and treated as off.
    return am?.isTouchExplorationEnabled ?: false
  } catch (e: Exception) {
    NetworkConfigHolder.getNetworkCommunicator()?.logAndPrintException(e)
  }
  return false
}

fun Context.getDynamicFontScale(): Float {
  // Falls back to 1f when the setting can't be read.
  return try {
    Settings.System.getFloat(this.contentResolver, Settings.System.FONT_SCALE)
  } catch (e: Exception) {
    1f
  }
}

/**
 * Indices are fixed before the loop and walked from last to 0.
 */
inline fun <T> List<T>.reverseForEachIndexed(action: (index: Int, T) -> Unit) {
  for (index in this.indices.reversed()) {
    action(index, this[index])
  }
}
