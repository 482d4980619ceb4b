/*
 * Extensions remove the last or first element of a mutable list; an empty list is left untouched,
 * and any exception from removeAt is handed to the network communicator's logger instead of being
 * thrown.
 */
package com.zomato.commons.helpers

import com.zomato.commons.network.NetworkConfigHolder

fun <T> MutableList<T>.removeLastItem() {
  if (this.isEmpty()) {
    return
  } else {
    runCatching { this.removeAt(index = this.lastIndex) }.getOrElse {
      NetworkConfigHolder.getNetworkCommunicator()?.logAndPrintException(it)
    }
  }
}

fun <T> MutableList<T>.removeFirstItem() {
  if (this.isEmpty()) {
    return
  } else {
    runCatching { this.removeAt(index = 0) }.getOrElse {
      NetworkConfigHolder.getNetworkCommunicator()?.logAndPrintException(it)
    }
  }
}
