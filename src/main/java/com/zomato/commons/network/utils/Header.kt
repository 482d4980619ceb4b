package com.zomato.commons.network.utils

/**
 * Header will works pair of value [name](String) and [value](String)
 *
 * @property name
 * @property value
 */
data class Header(val name: String, val value: String)
