/*
 * Registers observers for each event type and delivers sent events to them.
 */
package com.zomato.commons.events

import androidx.lifecycle.Observer

interface IEventManager {
    fun addObserver(type: EventType, observer: Observer<Event>)

    fun removeObserver(type: EventType, observer: Observer<Event>)

    fun sendEvent(event: Event)
}
