/*
 * Stand-in for the analytics client that the app ships with. It sends nothing anywhere: it keeps
 * every table it is given, in order, in [Jumbo.sent] where a test can read it, and logs it.
 */
package com.library.zomato.jumbo2

import android.util.Log
import com.library.zomato.jumbo2.tables.Table
import java.util.concurrent.CopyOnWriteArrayList

object Jumbo {

    /** One table as it was sent, with the URL it was sent for. */
    data class Sent(val table: Table, val url: String?)

    /** Everything sent so far, oldest first. */
    @JvmField
    val sent = CopyOnWriteArrayList<Sent>()

    @JvmStatic
    @JvmOverloads
    fun sendToJumbo(table: Table, url: String? = null) {
        sent.add(Sent(table, url))
        Log.i("Jumbo", if (url == null) table.toString() else "$table for $url")
    }
}
