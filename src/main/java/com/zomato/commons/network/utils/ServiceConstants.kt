/*
 * Holds platform name strings in a companion object, so they can be read without an instance.
 */
package com.zomato.commons.network.utils

interface ServiceConstants {
    companion object {
        const val androidMarketType = "android_market"
        const val android = "android"
    }
}
