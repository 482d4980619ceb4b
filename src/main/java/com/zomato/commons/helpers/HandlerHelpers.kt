/*
 * Creates a Handler whose messages are asynchronous, which lets them pass the looper's
 * synchronization barriers.
 */
package com.zomato.commons.helpers

import android.os.Build
import android.os.Handler
import android.os.Looper

object HandlerHelpers {

  @JvmStatic
  fun getAsyncHandler(looper: Looper): Handler {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Handler.createAsync(looper)
    } else {
      // Below API 28 createAsync does not exist, so the (Looper, Callback, Boolean) constructor is
      // called by reflection with a null callback and async set to true.
      Handler::class.java.getConstructor(
        Looper::class.java, Handler.Callback::class.java, Boolean::class.java)
        .newInstance(looper, null, true)
    }
  }
}
