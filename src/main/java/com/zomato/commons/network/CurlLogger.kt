package com.zomato.commons.network

/**
 * Marks a service method whose requests are logged as curl commands when CURL logging is on.
 * [shouldLogResponseBody] also logs a response body that is not JSON, when the communicator asks
 * for it.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class CurlLogger(val shouldLogResponseBody: Boolean = false)
