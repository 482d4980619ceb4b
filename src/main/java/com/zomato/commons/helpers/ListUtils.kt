/*
 * Kotlin's null-or-empty check for Java callers: null or an empty list yields true.
 */
package com.zomato.commons.helpers

object ListUtils {

    @JvmStatic
    fun isNullOrEmpty(list: List<*>?): Boolean = list.isNullOrEmpty()
}
