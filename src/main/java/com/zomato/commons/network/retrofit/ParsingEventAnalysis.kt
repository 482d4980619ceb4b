/*
 * PARSING_TIME is the single name such events can carry.
 */
package com.zomato.commons.network.retrofit

/**
 * Names of the response parsing debug events.
 */
enum class ParsingEventAnalysis {
    PARSING_TIME
}
