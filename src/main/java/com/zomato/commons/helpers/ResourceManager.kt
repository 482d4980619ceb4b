/*
 * Declares lookups of strings, colors and dimensions by resource id; ResourceHelper implements it
 * through ResourceUtils.
 */
package com.zomato.commons.helpers

interface ResourceManager {
  fun getString(id: Int): String

  fun getString(id: Int, number: Int): String

  fun getString(id: Int, vararg formatArgs: Any?): String

  fun getColor(colorId: Int): Int

  fun getDimensionPixelOffset(resId: Int): Int

  fun getDimension(resId: Int): Float

  fun getColorWithAlpha(colorId: Int, mAlphaValue: Float): Int
}
