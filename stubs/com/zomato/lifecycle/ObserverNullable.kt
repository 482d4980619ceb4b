/*
 * Stand-in for the app's lifecycle library: an observer whose value may be null.
 */
package com.zomato.lifecycle

interface ObserverNullable<T> {
    fun onChanged(t: T?)
}
