/*
 * Callback for a result that either succeeds with a value or fails.
 */
package com.zomato.commons.network

interface ResponseCallback<T : Any?> {

    fun onSuccess(response: T)

    fun onFailure(throwable: Throwable? = null)
}
