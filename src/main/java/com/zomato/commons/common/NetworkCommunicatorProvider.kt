/*
 * Supplies the host's NetworkCommunicator, which may be null.
 */
package com.zomato.commons.common

interface NetworkCommunicatorProvider {

    fun getNetworkCommunicator(): NetworkCommunicator?
}
