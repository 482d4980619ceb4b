/*
 * getApplicationContext forwards to NetworkKitInitializer.applicationContext. isTestBuild stays
 * false until some registered config has IS_TEST_BUILD true; a null config counts as false.
 */
package com.zomato.commons.common

import android.content.Context
import com.zomato.commons.network.NetworkConfigHolder
import com.zomato.commons.network.NetworkKitInitializer

/**
 * What the kit was initialised with: the app's context, and whether a registered config is a test
 * build.
 */
object CoreKit {

    @JvmStatic
    fun getInstance(): CoreKit = this

    fun getApplicationContext(): Context = NetworkKitInitializer.applicationContext

    fun isTestBuild(): Boolean = NetworkConfigHolder.configsByTag.values.any { it?.IS_TEST_BUILD == true }
}
