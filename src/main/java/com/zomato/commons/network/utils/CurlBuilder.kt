package com.zomato.commons.network.utils

internal fun join(delimiter: CharSequence?, tokens: Iterable<Any?>): String {
    val sb = StringBuilder()
    var firstTime = true
    for (token in tokens) {
        // The delimiter goes before every token but the first, so no tokens gives an empty string.
        if (firstTime) firstTime = false else sb.append(delimiter)
        sb.append(token)
    }
    return sb.toString()
}
