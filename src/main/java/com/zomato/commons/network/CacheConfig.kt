/*
 * Caching settings: off by default, no directory, 10 MB size limit.
 */
package com.zomato.commons.network

import java.io.File

data class CacheConfig(
    val isCachingEnabled: Boolean = false,
    val cacheDirectory: File? = null,
    val cacheSize: Long = (10 * 1024 * 1024).toLong() // 10 MBs.
)
