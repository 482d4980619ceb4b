/*
 * Stand-in for Wire's Gson support (the served wire-gson-support is for Wire 2 only): reads and
 * writes an AnyMessage as the packed message's JSON object with its type URL under "@type". Only
 * the type URLs in the map can be packed or unpacked.
 */
package com.squareup.wire

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.IOException

class AnyMessageTypeAdapter(
    private val gson: Gson,
    private val typeUrlToAdapter: Map<String, ProtoAdapter<*>>,
) : TypeAdapter<AnyMessage>() {

    override fun write(out: JsonWriter, value: AnyMessage?) {
        if (value == null) {
            out.nullValue()
            return
        }
        val adapter = adapterFor(value.typeUrl)
        val json = gson.toJsonTree(value.unpack(adapter), adapter.type!!.java).asJsonObject
        json.add(TYPE_KEY, gson.toJsonTree(value.typeUrl))
        gson.toJson(json, out)
    }

    override fun read(input: JsonReader): AnyMessage {
        val json = gson.fromJson<JsonObject>(input, JsonObject::class.java)
        val typeUrl = json.remove(TYPE_KEY)?.asString ?: throw IOException("$TYPE_KEY is missing")
        val message = gson.fromJson(json, adapterFor(typeUrl).type!!.java) as Message<*, *>
        return AnyMessage.pack(message)
    }

    private fun adapterFor(typeUrl: String): ProtoAdapter<*> =
        typeUrlToAdapter[typeUrl] ?: throw IOException("Cannot find type for url: $typeUrl")

    private companion object {
        const val TYPE_KEY = "@type"
    }
}
