package com.zomato.commons.network

/**
 * Marks a service method whose calls are retried on an UnknownHostException when retry is enabled.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Retry
