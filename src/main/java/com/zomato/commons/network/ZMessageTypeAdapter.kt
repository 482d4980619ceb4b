/*
 * Converts Wire protobuf messages to and from Gson JSON objects, pairing a runtime message adapter
 * with one Gson adapter per field. Construction builds a lookup from each field's JSON name, and
 * its alternate name if present, to that field's adapter and binding. Reading feeds object keys
 * through this lookup into a fresh builder, while writing lets the runtime adapter walk the
 * fields. Entry i of jsonAdapters must match binding i and name i.
 */
package com.zomato.commons.network

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.squareup.wire.Message
import com.squareup.wire.internal.FieldOrOneOfBinding
import com.squareup.wire.internal.RuntimeMessageAdapter

class ZMessageTypeAdapter<M : Message<M, B>, B : Message.Builder<M, B>>(
    private val messageAdapter: RuntimeMessageAdapter<M, B>, private val jsonAdapters: List<TypeAdapter<Any>>
) : TypeAdapter<M>() {
    private val jsonFields: Map<String, JsonField<M, B>>

    init {
        val jsonFields: MutableMap<String, JsonField<M, B>> = LinkedHashMap()
        // The loop runs over adapter indices, so binding, name and alternate-name arrays must be
        // at least as long as jsonAdapters.
        for (i in jsonAdapters.indices) {
            val fieldBinding: FieldOrOneOfBinding<M, B> = messageAdapter.fieldBindingsArray[i]
            val field: JsonField<M, B> = JsonField(jsonAdapters.get(i), fieldBinding)
            jsonFields[messageAdapter.jsonNames[i]] = field
            val jsonAlternateName: String? = messageAdapter.jsonAlternateNames[i]
            if (jsonAlternateName != null) {
                // The alternate name maps to the same field object, and a name seen again later
                // overwrites the earlier entry.
                jsonFields[jsonAlternateName] = field
            }
        }
        this.jsonFields = jsonFields
    }

    override fun write(out: JsonWriter, message: M?) {
        out.beginObject()
        messageAdapter.writeAllFields(message, jsonAdapters, null) { name, value, jsonAdapter ->
            out.name(name)
            jsonAdapter.write(out, value)
        }
        out.endObject()
    }

    override fun read(input: JsonReader): M {
        val builder: B = messageAdapter.newBuilder()
        input.beginObject()
        while (input.hasNext()) {
            val name: String = input.nextName()
            val field: JsonField<M, B>? = jsonFields[name]
            // Keys with no matching field are skipped rather than treated as errors.
            if (field == null) {
                input.skipValue()
                continue
            }
            val value: Any? = field.adapter.read(input)
            // A JSON null leaves the builder field untouched, the same as an absent key.
            if (value != null) {
                field.fieldBinding.set(builder, value)
            }
        }
        input.endObject()
        return builder.build()
    }

    data class JsonField<M : Message<M, B>, B : Message.Builder<M, B>>(
        val adapter: TypeAdapter<Any>,
        val fieldBinding: FieldOrOneOfBinding<M, B>
    )
}
