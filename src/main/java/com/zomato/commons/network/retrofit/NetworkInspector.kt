/*
 * Static init entry and an internal OkHttpClient.Builder hook, both with empty bodies.
 */
package com.zomato.commons.network.retrofit

import android.content.Context

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient

object NetworkInspector {
    @JvmStatic
    fun init(app: Context) {
    }

    internal fun setupFlipper(okHttpBuilder: OkHttpClient.Builder) {
    }
}
