/*
 * Receives each OkHttp response that ResponseInterceptor passes on.
 */
package com.zomato.commons.network

import okhttp3.Response

interface ResponseListener {

    fun onResponse(response: Response)
}
