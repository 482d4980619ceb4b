/*
 * Implements ResourceManager by passing each call unchanged to the matching ResourceUtils
 * function, so callers can hold the interface.
 */
package com.zomato.commons.helpers

class ResourceHelper : ResourceManager {
  override fun getDimensionPixelOffset(resId: Int): Int =
    ResourceUtils.getDimensionPixelOffset(resId)

  override fun getDimension(resId: Int): Float = ResourceUtils.getDimension(resId)

  override fun getString(id: Int): String = ResourceUtils.getString(id)

  override fun getString(id: Int, number: Int): String = ResourceUtils.getString(id, number)

  /**
   * The spread operator passes formatArgs on as separate varargs; without it, the array would
   * arrive as a single format argument.
   */
  override fun getString(id: Int, vararg formatArgs: Any?): String =
    ResourceUtils.getString(id, *formatArgs)

  override fun getColor(colorId: Int): Int = ResourceUtils.getColor(colorId)

  override fun getColorWithAlpha(colorId: Int, mAlphaValue: Float): Int =
    ResourceUtils.getColorWithAlpha(colorId, mAlphaValue)
}
