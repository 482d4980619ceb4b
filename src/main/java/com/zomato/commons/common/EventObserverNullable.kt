package com.zomato.commons.common

import com.zomato.lifecycle.ObserverNullable

/**
 * An [ObserverNullable] for [Event]s, simplifying the pattern of checking if the [Event]'s content has
 * already been handled via [contentIfNotHandled] because it will be the case that the [onUnhandledContent]'s lambda is only
 * called once per [Event], based off it's [Event.hasBeenHandled] status.
 * Note: Ensure that you pass [androidx.lifecycle.LifecycleOwner] as first parameter while observing this observer.
 */
@Deprecated("Use EventObserver instead")
class EventObserverNullable<T : Any>(onEventUnhandledContent: (T) -> Unit) : ObserverNullable<Event<T>> {

    val onUnhandledContent: (T) -> Unit = onEventUnhandledContent

    override fun onChanged(event: Event<T>?) {
        // A null event and an already handled event are both ignored, so the callback runs at most
        // once per Event instance.
        event?.contentIfNotHandled?.let {
            this.onUnhandledContent(it)
        }
    }
}
