/*
 * Process-wide, in-memory publish/subscribe hub that groups observers under the key of their
 * EventType. sendEvent calls each matching observer synchronously on the sender's thread.
 * Copy-on-write lists let an observer remove itself during dispatch without breaking the
 * iteration.
 */
package com.zomato.commons.events

import android.annotation.SuppressLint
import androidx.lifecycle.Observer
import java.util.concurrent.CopyOnWriteArrayList

@SuppressLint("StaticFieldLeak")
object EventManagerImpl : IEventManager {

    @JvmStatic
    fun getInstance() : IEventManager = this

    private val observersByKey = hashMapOf<String, CopyOnWriteArrayList<Observer<Event>>>()

    /*
    --------------------------------------------------------------------------------------------
    -------------------------------------Public methods-----------------------------------------
    --------------------------------------------------------------------------------------------
     */

    override fun addObserver(type: EventType, observer: Observer<Event>) {
        // A type with a null key is never registered, so its observers receive nothing.
        val key = type.getKey() ?: return
        observersByKey.getOrPut(key) { CopyOnWriteArrayList() }.let { list ->
            if (!list.contains(observer)) {
                list.add(observer)
            }
        }
    }

    override fun removeObserver(type: EventType, observer: Observer<Event>) {
        observersByKey[type.getKey()]?.remove(observer)
    }

    override fun sendEvent(event: Event) {
        // Events with no registered observers are dropped and are not replayed to observers added
        // later.
        observersByKey[event.type.getKey()]?.forEach {
            it.onChanged(event)
        }
    }
}
