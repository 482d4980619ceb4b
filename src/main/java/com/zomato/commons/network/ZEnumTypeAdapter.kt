/*
 * Gson adapter that uses ZEnumJsonFormatter to write enums as numbers and to read them from names
 * or numbers.
 */
package com.zomato.commons.network

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.squareup.wire.WireEnum
import java.io.IOException

class ZEnumTypeAdapter<E>(private val enumJsonFormatter: ZEnumJsonFormatter<E>) : TypeAdapter<E>() where E : Enum<E>, E : WireEnum {

    @Throws(IOException::class)
    override fun write(out: JsonWriter, value: E) {
        out.value(enumJsonFormatter.toStringOrNumber(value))
    }

    @Throws(IOException::class)
    override fun read(input: JsonReader): E {
        // The path is captured before nextString, because reading moves the reader on.
        val path = input.path
        // nextString also accepts a JSON number, so 3 arrives as "3" and matches the number key. A
        // JSON null makes it throw IllegalStateException.
        val rawValue = input.nextString()
        // An unmatched string fails with an IOException naming the value and its path, not with
        // null.
        return enumJsonFormatter.fromString(rawValue)
                ?: throw IOException("Unexpected $rawValue at path $path")
    }
}
