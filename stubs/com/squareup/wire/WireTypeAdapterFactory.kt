/*
 * Stand-in for Wire's Gson support (the served wire-gson-support is for Wire 2 only): a Gson
 * factory for Wire messages, enums and AnyMessage, which hands on to the project's
 * ZWireTypeAdapterFactory with the same type URLs.
 */
package com.squareup.wire

import com.google.gson.TypeAdapterFactory
import com.zomato.commons.network.ZWireTypeAdapterFactory

class WireTypeAdapterFactory(
    typeUrlToAdapter: Map<String, ProtoAdapter<*>>,
    writeIdentityValues: Boolean,
) : TypeAdapterFactory by ZWireTypeAdapterFactory(typeUrlToAdapter, writeIdentityValues)
