/*
 * Plain Exception subclass with a message and an optional cause.
 */
package com.zomato.commons.network.retrofit

class NetworkCallFailOnVPNException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
