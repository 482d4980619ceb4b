/*
 * Pairs an event type, which selects the receiving observers, with an optional payload.
 */
package com.zomato.commons.events

data class Event(
    val type: EventType,
    val data: Any? = null
)
