/*
 * Wire asks this object for the adapter each kind of field needs. frameworkAdapter and
 * structAdapter hand the type to the given Gson, and formatterAdapter covers values a Wire
 * JsonFormatter turns to and from text or numbers. listAdapter and mapAdapter wrap an element or
 * value adapter around JSON arrays and objects. Every adapter is typed TypeAdapter<Any> and casts
 * the value it writes, so it must be given the type it was built for.
 */
package com.zomato.commons.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.squareup.wire.internal.JsonFormatter
import com.squareup.wire.internal.JsonIntegration
import java.io.IOException
import java.lang.reflect.Type

/**
 * Gson for Wire's JSON integration: jsonAdapters gives one Gson adapter per field binding of a
 * message, in binding order. Lists and maps read a JSON null as empty.
 */
object ZGsonJsonIntegration : JsonIntegration<Gson, TypeAdapter<Any>>() {

    /**
     * nullSafe makes a JSON null read as null and a null value write as JSON null, before Gson's
     * own adapter sees it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun frameworkAdapter(framework: Gson, type: Type): TypeAdapter<Any> =
        framework.getAdapter(TypeToken.get(type)).nullSafe() as TypeAdapter<Any>

    override fun listAdapter(elementAdapter: TypeAdapter<Any>): TypeAdapter<Any> =
        object : TypeAdapter<Any>() {
            override fun write(out: JsonWriter, value: Any?) {
                out.beginArray()
                (value as List<*>).forEach { elementAdapter.write(out, it) }
                out.endArray()
            }

            override fun read(input: JsonReader): Any {
                val list = mutableListOf<Any?>()
                // A JSON null becomes an empty mutable list rather than null, so "items": null
                // reads as [].
                if (input.peek() == JsonToken.NULL) {
                    input.nextNull()
                    return list
                }
                input.beginArray()
                while (input.hasNext()) list += elementAdapter.read(input)
                input.endArray()
                return list
            }
        }

    @Suppress("UNCHECKED_CAST")
    override fun mapAdapter(
        framework: Gson,
        keyFormatter: JsonFormatter<*>,
        valueAdapter: TypeAdapter<Any>,
    ): TypeAdapter<Any> = object : TypeAdapter<Any>() {
        private val keys = keyFormatter as JsonFormatter<Any>

        override fun write(out: JsonWriter, value: Any?) {
            out.beginObject()
            for ((key, entry) in value as Map<*, *>) {
                // JSON names are strings, so a key the formatter renders as a number is written as
                // its text; an int key 5 becomes "5".
                out.name(keys.toStringOrNumber(key!!).toString())
                valueAdapter.write(out, entry)
            }
            out.endObject()
        }

        override fun read(input: JsonReader): Any {
            val map = LinkedHashMap<Any, Any?>()
            if (input.peek() == JsonToken.NULL) {
                input.nextNull()
                return map
            }
            input.beginObject()
            while (input.hasNext()) {
                val name = input.nextName()
                // A name the formatter cannot parse, such as "abc" for an int key, fails the read
                // with the reader's path in the message.
                val key = keys.fromString(name) ?: throw IOException("Unexpected key $name at path ${input.path}")
                map[key] = valueAdapter.read(input)
            }
            input.endObject()
            return map
        }
    }

    /**
     * Gson's adapter for Any reads any JSON into maps, lists, strings, booleans and numbers. The
     * number type follows this Gson's object-to-number strategy.
     */
    @Suppress("UNCHECKED_CAST")
    override fun structAdapter(framework: Gson): TypeAdapter<Any> =
        framework.getAdapter(Any::class.java).nullSafe() as TypeAdapter<Any>

    @Suppress("UNCHECKED_CAST")
    override fun formatterAdapter(jsonFormatter: JsonFormatter<*>): TypeAdapter<Any> =
        object : TypeAdapter<Any>() {
            private val formatter = jsonFormatter as JsonFormatter<Any>

            override fun write(out: JsonWriter, value: Any?) {
                // A number stays a JSON number and anything else is written as a string; a
                // formatter giving "123" writes a quoted "123".
                when (val json = formatter.toStringOrNumber(value!!)) {
                    is Number -> out.value(json)
                    else -> out.value(json.toString())
                }
            }

            override fun read(input: JsonReader): Any? {
                // Gson's nextString also accepts a number token, so both 240 and "240" reach the
                // formatter as text.
                val text = input.nextString()
                return formatter.fromString(text) ?: throw IOException("Unexpected $text at path ${input.path}")
            }
        }.nullSafe()
}
