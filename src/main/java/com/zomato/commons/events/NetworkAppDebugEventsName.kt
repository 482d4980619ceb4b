/*
 * API_CURL is the single name any such event can carry.
 */
package com.zomato.commons.events

/**
 * Names of the network kit's app debug events.
 */
enum class NetworkAppDebugEventsName {
    API_CURL
}
