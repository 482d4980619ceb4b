package com.zomato.commons.common

import androidx.lifecycle.Observer

/**
 * An [Observer] for [Event]s, simplifying the pattern of checking if the [Event]'s content has
 * already been handled via [Event.contentIfNotHandled] because it will be the case that the [onUnhandledContent]'s lambda is only
 * called once per [Event], based off it's [Event.hasBeenHandled] status.
 * Note: Ensure that you pass [androidx.lifecycle.LifecycleOwner] as first parameter while observing this observer.
 */
class EventObserver<T : Any>(onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {

    val onUnhandledContent: (T) -> Unit = onEventUnhandledContent

    override fun onChanged(event: Event<T>) {
        // Null means the content was already taken, possibly by another observer of the same
        // Event, so the callback is skipped.
        event.contentIfNotHandled?.let {
            this.onUnhandledContent(it)
        }
    }
}
