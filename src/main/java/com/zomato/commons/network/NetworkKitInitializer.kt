/*
 * Sets up the network kit for one tag: it stores the application context, registers that tag's
 * config and communicator, and switches certificate pinning for the tag. The first method reads a
 * pin file on the IO dispatcher, blocks until it is parsed, and only then builds the pinner. The
 * other three read no pin file and only set the pinning flag for the tag. Every method ends with
 * RetrofitHelper.initialiseTag, which runs after the tag's config has been registered.
 */
package com.zomato.commons.network

import android.content.Context
import com.zomato.commons.common.NetworkCommunicator
import com.zomato.commons.helpers.ResourceUtils
import com.zomato.commons.network.certificatePinning.PinningConstants
import com.zomato.commons.network.certificatePinning.PinningHelper
import com.zomato.commons.network.certificatePinning.SSLPinningResponse
import com.zomato.commons.network.retrofit.CharlesProxyData
import com.zomato.commons.network.retrofit.RetrofitHelper
import com.zomato.commons.network.utils.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object NetworkKitInitializer {

    /**
     * Each init method sets or overwrites this value. Reading applicationContext before any of
     * them has run throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    val applicationContext: Context
        get() = appContext

    fun initialize(
            appContext: Context,
            networkConfig: NetworkConfig,
            networkCommunicator: NetworkCommunicator?,
            tag: String,
            zephyrSSLData: ZephyrSSLData?,
            charlesProxyData: CharlesProxyData?
    ) {
        this.appContext = appContext
        ResourceUtils.initialize(appContext)
        // Config and communicator are stored only the first time a tag is seen, so a second call
        // with the same tag keeps the first config and communicator.
        if (!NetworkConfigHolder.isTagInitialized(tag)) {
            NetworkConfigHolder.initialiseCommunicator(networkCommunicator)
            NetworkConfigHolder.initialise(tag, networkConfig)
        }
        var sslPinningResponse: SSLPinningResponse? = null
        // runBlocking holds the calling thread until the file has been read and parsed on the IO
        // dispatcher, so a call from the main thread blocks it for that time.
        runBlocking {
            withContext(Dispatchers.IO) {
                sslPinningResponse = BaseGsonParser.getGson(tag).fromJson(
                    NetworkUtils.loadJSONFromFile(PinningConstants.SSL_RESPONSE_FILE, appContext),
                    SSLPinningResponse::class.java
                )
            }
        }
        PinningHelper.printKeys(sslPinningResponse)
        HttpManager.initZephyrSSLData(zephyrSSLData)
        HttpManager.initCharlesProxyData(charlesProxyData)
        // A var that is changed inside a lambda cannot be smart-cast, so it is copied into a val
        // before the null check.
        val response = sslPinningResponse
        // The pinner is built only when both a communicator and a parsed response exist; otherwise
        // this method changes no pinning state.
        if (networkCommunicator != null && response != null) {
            PinningHelper.initialisePinner(response, applicationContext, networkCommunicator, tag)
        }
        RetrofitHelper.initialiseTag(tag)
    }

    /**
     * Works like initialize but reads no pin file and turns pinning off for the tag. Zephyr and
     * Charles data are still passed to HttpManager even when they are null.
     */
    fun initializeAppWithoutPinning(
            appContext: Context,
            networkConfig: NetworkConfig,
            networkCommunicator: NetworkCommunicator?,
            tag: String,
            zephyrSSLData: ZephyrSSLData? = null,
            charlesProxyData: CharlesProxyData? = null
    ) {
        this.appContext = appContext
        ResourceUtils.initialize(appContext)
        if (!NetworkConfigHolder.isTagInitialized(tag)) {
            NetworkConfigHolder.initialiseCommunicator(networkCommunicator)
            NetworkConfigHolder.initialise(tag, networkConfig)
        }
        HttpManager.initZephyrSSLData(zephyrSSLData)
        HttpManager.initCharlesProxyData(charlesProxyData)
        PinningHelper.setSSLPinningOnOffWithTAG(false, tag)
        RetrofitHelper.initialiseTag(tag)
    }

    /*
    * This method will be used to initialise the library with proper configuration but without any pinning
    * */
    fun initializeLibraryWithoutPinning(
            appContext: Context,
            networkConfig: NetworkConfig,
            tag: String,
            networkCommunicator: NetworkCommunicator? = null
    ) {
        this.appContext = appContext
        // Here the communicator and ResourceUtils are set only while no communicator exists at
        // all, so a communicator passed in a later call is ignored. Without one, the kit runs with
        // no communicator.
        if (NetworkConfigHolder.getNetworkCommunicator() == null) {
            ResourceUtils.initialize(appContext)
            networkCommunicator?.let { NetworkConfigHolder.initialiseCommunicator(it) }
        }

        // Unlike the first two methods, the config is stored here apart from the communicator, so
        // a new tag gets its config even when a communicator already exists.
        if (!NetworkConfigHolder.isTagInitialized(tag)) {
            NetworkConfigHolder.initialise(tag, networkConfig)
        }
        PinningHelper.setSSLPinningOnOffWithTAG(false, tag)
        RetrofitHelper.initialiseTag(tag)
    }

    /*
    * This method will be used to initialise the library with proper configuration but will be using pinning
    * */
    fun initializeLibraryWithPinning(
            appContext: Context,
            networkConfig: NetworkConfig,
            tag: String,
            networkCommunicator: NetworkCommunicator? = null
    ) {
        this.appContext = appContext
        // Same guard as in initializeLibraryWithoutPinning: a communicator passed after one is
        // already set is dropped.
        if (NetworkConfigHolder.getNetworkCommunicator() == null) {
            ResourceUtils.initialize(appContext)
            networkCommunicator?.let { NetworkConfigHolder.initialiseCommunicator(it) }
        }

        if (!NetworkConfigHolder.isTagInitialized(tag)) {
            NetworkConfigHolder.initialise(tag, networkConfig)
        }
        // This only turns the flag on for the tag. No pin set is loaded here, and no Zephyr or
        // Charles data is passed on.
        PinningHelper.setSSLPinningOnOffWithTAG(true, tag)
        RetrofitHelper.initialiseTag(tag)
    }
}
