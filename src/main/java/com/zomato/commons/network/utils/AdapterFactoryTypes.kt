/*
 * Only APP and NETWORK exist, so a when over them needs no else.
 */
package com.zomato.commons.network.utils

/**
 * Who a Gson is built for: the app's own parsing or the network responses.
 */
enum class AdapterFactoryTypes {
    APP,
    NETWORK
}
