package com.zomato.commons.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.squareup.wire.AnyMessage
import com.squareup.wire.AnyMessageTypeAdapter
import com.squareup.wire.EnumAdapter
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.RuntimeEnumAdapter
import com.squareup.wire.WireEnum
import com.squareup.wire.WireTypeAdapterFactory
import com.squareup.wire.internal.RuntimeMessageAdapter
import com.squareup.wire.internal.createRuntimeMessageAdapter

/**
 * Gson factory for Wire enums, AnyMessage and generated messages. Any other type returns null, so
 * Gson falls through to its other factories.
 */
class ZWireTypeAdapterFactory : TypeAdapterFactory {
    private val writeIdentityValues: Boolean
    private val typeUrlToAdapter: Map<String, ProtoAdapter<*>>

    constructor() : this(emptyMap())

    /**
     * @param typeUrlToAdapter map of known types that will be packed into an "Any" message. This lets
     * you pack any type among a limited set of type URLs.
     */
    constructor(typeUrlToAdapter: Map<String, ProtoAdapter<*>>) : this(typeUrlToAdapter, false)

    /**
     * @param typeUrlToAdapter map of known types that will be packed into an "Any" message. This lets
     * you pack any type among a limited set of type URLs.
     *
     * @param writeIdentityValues true to write fields with identity values like 0, 0.0, false, or
     * the empty string. When false these fields' values are omitted.
     */
    constructor(
        typeUrlToAdapter: Map<String, ProtoAdapter<*>>,
        writeIdentityValues: Boolean
    ) {
        this.typeUrlToAdapter = typeUrlToAdapter
        this.writeIdentityValues = writeIdentityValues
    }

    /** @return a new [WireTypeAdapterFactory] with this factory's adapters and `adapters` added.  */
    operator fun plus(adapters: List<ProtoAdapter<*>>): WireTypeAdapterFactory {
        val result: MutableMap<String, ProtoAdapter<*>> = LinkedHashMap<String, ProtoAdapter<*>>()
        result.putAll(typeUrlToAdapter)
        for (adapter: ProtoAdapter<*> in adapters) {
            // Adapters without a type URL cannot be looked up when unpacking, so they are
            // rejected.
            val typeUrl: String = (adapter.typeUrl
                ?: throw IllegalArgumentException("recompile " + adapter.type + " to use it with WireTypeAdapterFactory"))
            // A later adapter with the same type URL replaces an earlier one.
            result[typeUrl] = adapter
        }
        // The merged map and the same writeIdentityValues setting go into Wire's own factory.
        return WireTypeAdapterFactory(result, writeIdentityValues)
    }

    /** @return a new [WireTypeAdapterFactory] with this factory's adapters and `adapter` added.  */
    operator fun plus(adapter: ProtoAdapter<*>): WireTypeAdapterFactory {
        return plus(listOf(adapter))
    }

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val rawType: Class<in T> = type.rawType

        if (WireEnum::class.java.isAssignableFrom(rawType)) {
            val enumAdapter: EnumAdapter<Nothing> = RuntimeEnumAdapter.create(rawType as Class<Nothing>)
            // nullSafe turns a JSON null into a null value without calling the enum formatter.
            return ZEnumTypeAdapter(ZEnumJsonFormatter(enumAdapter)).nullSafe() as TypeAdapter<T>
        }
        // This check must stay before the Message check. AnyMessage is itself a Message and would
        // otherwise get the plain field-by-field adapter.
        if (rawType == AnyMessage::class.java) {
            return AnyMessageTypeAdapter(gson, typeUrlToAdapter) as TypeAdapter<T>
        }
        if (Message::class.java.isAssignableFrom(rawType)) {
            // The type's own class loader is used to find its generated builder.
            val messageAdapter: RuntimeMessageAdapter<Nothing, Nothing> =
                createRuntimeMessageAdapter<Nothing, Nothing>(
                    rawType as Class<Nothing>,
                    writeIdentityValues,
                    rawType.classLoader
                )
            // One adapter per field binding, in binding order, as ZMessageTypeAdapter expects.
            val jsonAdapters: List<TypeAdapter<Any>> =
                ZGsonJsonIntegration.jsonAdapters(messageAdapter, gson)
            return ZMessageTypeAdapter(messageAdapter, jsonAdapters).nullSafe() as TypeAdapter<T>
        }

        return null
    }
}
