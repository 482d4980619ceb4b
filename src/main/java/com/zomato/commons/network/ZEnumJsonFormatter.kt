package com.zomato.commons.network

import com.squareup.wire.EnumAdapter
import com.squareup.wire.WireEnum
import com.squareup.wire.WireEnumConstant
import com.squareup.wire.internal.JsonFormatter

class ZEnumJsonFormatter<E : WireEnum>(adapter: EnumAdapter<E>) : JsonFormatter<E> {
    private val constantsByName = LinkedHashMap<String, E>()

    /**
     * Each constant is reachable by its name, by its numeric value as text and by any declared
     * name. For example, FOO with value 3 matches "FOO" and "3".
     */
    init {
        val namesByConstant = LinkedHashMap<E, String>()
        // Throws if the adapter carries no type.
        val e = adapter.type!!.java as Class<E>
        for (c in e.enumConstants) {
            val value = c.value.toString()
            val name = (c as Enum<*>).name
            constantsByName[name] = c;
            constantsByName[value] = c;
            namesByConstant[c] = name;

            // If this enum constant has an @WireEnumConstant(declaredName) override, add it also.
            val f = e.getDeclaredField(name);
            val springType: WireEnumConstant? = f.getAnnotation(WireEnumConstant::class.java);
            if (springType != null && springType.declaredName.isNotEmpty()) {
                constantsByName[springType.declaredName] = c;
                namesByConstant[c] = springType.declaredName;
            }
        }
    }

    /**
     * An unknown string gives null, so callers must check for it.
     */
    override fun fromString(value: String): E? = constantsByName[value]

    /**
     * Always writes the numeric value, never a name.
     */
    override fun toStringOrNumber(value: E) = value.value
}
