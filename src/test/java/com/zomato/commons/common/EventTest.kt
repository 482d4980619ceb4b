/*
 * Checks two one-shot delivery mechanisms. The first is a wrapper whose content is handed out
 * once, consumed through LiveData and plain observers. The second is a type-keyed event bus
 * singleton whose observers get only events of the type they registered for. Re-posting the same
 * wrapper instance delivers nothing new, while a fresh instance delivers again.
 */
package com.zomato.commons.common

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zomato.commons.events.EventManagerImpl
import com.zomato.commons.events.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.zomato.commons.events.Event as BusEvent

@RunWith(RobolectricTestRunner::class)
class EventTest {

    /**
     * Two separate marker types let the bus test show that an event sent for one type never
     * reaches observers of the other.
     */
    object Paid : EventType
    object Cancelled : EventType

    @Test
    fun liveDataDeliversAnEventsContentOnce() {
        val seen = mutableListOf<String>()
        val live = MutableLiveData<Event<String>>()
        live.observeForever(EventObserver { seen += it })
        val event = Event("refresh")
        live.value = event
        // The LiveData value is set again, but the observer records nothing because the first post
        // already took this instance's content.
        live.value = event
        live.value = Event("again")
        assertEquals(listOf("refresh", "again"), seen)
    }

    @Test
    fun contentIsHandedOutOnceAndPeekedAlways() {
        val event = Event(7)
        assertEquals(7, event.contentIfNotHandled)
        assertNull(event.contentIfNotHandled)
        assertEquals(7, event.peekContent())

        val seen = mutableListOf<Int>()
        val nullable = EventObserverNullable<Int> { seen += it }
        // A null change is ignored and the already-consumed event yields nothing, so only the
        // fresh 8 is recorded, and only once.
        nullable.onChanged(null)
        nullable.onChanged(event)
        val fresh = Event(8)
        nullable.onChanged(fresh)
        nullable.onChanged(fresh)
        assertEquals(listOf(8), seen)
    }

    @Test
    fun busDeliversToObserversOfTheTypeUntilRemoved() {
        val paid = mutableListOf<Any?>()
        val cancelled = mutableListOf<Any?>()
        val paidObserver = Observer<BusEvent> { paid += it.data }
        val bus = EventManagerImpl.getInstance()
        bus.addObserver(Paid, paidObserver)
        // The same observer is added twice, yet the paid assertion expects a single 1, so
        // duplicate registration must not double delivery.
        bus.addObserver(Paid, paidObserver)
        bus.addObserver(Cancelled, Observer { cancelled += it.data })

        bus.sendEvent(BusEvent(Paid, 1))
        bus.removeObserver(Paid, paidObserver)
        // After removal this Paid event reaches no one, and the Cancelled event that follows
        // carries null data through unchanged.
        bus.sendEvent(BusEvent(Paid, 2))
        bus.sendEvent(BusEvent(Cancelled, null))

        assertEquals(listOf<Any?>(1), paid)
        assertEquals(listOf<Any?>(null), cancelled)
    }
}
