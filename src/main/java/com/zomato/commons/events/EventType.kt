/*
 * Identifies an event channel by its key.
 */
package com.zomato.commons.events

interface EventType {
    /**
     * All instances of one class share this key. Anonymous and local classes have no canonical
     * name, so their key is null.
     */
    fun getKey(): String? = this::class.java.canonicalName
}
