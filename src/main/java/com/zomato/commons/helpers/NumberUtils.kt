/*
 * Formats and parses numbers for display: compact counts with K or M suffixes, grouped digits,
 * stripping to digits only, and parsing an integer in the default locale.
 */
package com.zomato.commons.helpers

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import kotlin.jvm.JvmStatic

object NumberUtils {
  const val DIGITS_ALLOWED = "0123456789"
  const val DEFAULT_CURRENCY_CODE = "\u20B9"
  private val DECIMAL_FORMAT by lazy { createDecimalFormat() }

  /**
   * Example: 1,250,000 gives 1.25, which is more than 0.1 above 1, so "#.#" prints "1.2M" under
   * its default half-even rounding. 1,050,000 gives 1.05, so the result is "1M". Values below
   * 1000, including zero and negatives, print as plain integers.
   */
  @JvmStatic
  fun getFormattedCount(number: Int): String {
    val formattedString: String
    when (number) {
      in 1_000_000..Int.MAX_VALUE -> {
        val countInM = number / 1000000f
        val roundedValue = countInM.toInt()
        formattedString =
          if (countInM - roundedValue > 0.1)
            "${DECIMAL_FORMAT.format(countInM)}M"
          else "${roundedValue}M"
      }
      in 1000..999999 -> {
        val countInK = number / 1000f
        val roundedValue = countInK.toInt()
        formattedString =
          if (countInK - roundedValue > 0.1)
            "${DECIMAL_FORMAT.format(countInK)}K"
          else "${roundedValue}K"
      }
      else -> {
        formattedString = number.toString()
      }
    }
    return formattedString
  }

  private fun createDecimalFormat(): DecimalFormat = DecimalFormat("#.#")

  /**
   * An Int has no fraction, so FLOOR and the optional decimals never change the output; separators
   * come from the default locale's symbols.
   */
  fun getCommaSeparatedValue(value: Int): String {
    val formatter =
      DecimalFormat("##,##,##0." + "##", DecimalFormatSymbols.getInstance())
    formatter.roundingMode = RoundingMode.FLOOR
    return formatter.format(value)
  }

  /**
   * Drops every non-digit, so a sign and a decimal point vanish too: "-1,234.50" becomes "123450".
   * A null input gives "".
   */
  fun getCleanAmountInDigitsOnly(text: String?): String {
    return text?.replace("[^0-9]".toRegex(), "") ?: ""
  }

  /**
   * Null or blank text parses as "0". Parsing reads the leading number in the default locale and
   * truncates it, so "12.7" gives 12 where '.' is the decimal mark; text with no leading number
   * throws ParseException.
   */
  fun getIntFromString(string: String?): Int {
    return NumberFormat.getInstance().parse(string.takeUnless { it.isNullOrBlank() } ?: "0")
      ?.toInt() ?: 0
  }
}
