/*
 * Only the companion builds instances, so an ERROR always has null data, while a SUCCESS may still
 * carry a null body.
 */
package com.zomato.commons.network

/**
 * The outcome of an API call: the body on success, or an error without one.
 */
class Resource<out T> private constructor(val status: Status, val data: T?) {

    enum class Status { SUCCESS, ERROR }

    enum class ErrorType { API_ERROR }

    companion object {
        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data)

        fun <T> error(): Resource<T> = Resource(Status.ERROR, null)
    }
}
