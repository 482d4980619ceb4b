/*
 * Maps JSON strings to Wire enum constants by name, number or declared name, and writes each
 * constant as its number.
 */
package com.zomato.commons.network

import com.squareup.wire.EnumAdapter
import com.squareup.wire.WireEnum
import com.squareup.wire.WireEnumConstant
import com.squareup.wire.internal.JsonFormatter

class ZEnumJsonFormatter<E : WireEnum>(adapter: EnumAdapter<E>) : JsonFormatter<E> {
    private val constantsByName = LinkedHashMap<String, E>()

    init {
        // For each constant, keys are added in the order name, number, then declared name. With
        // FOO = 3, both "FOO" and "3" map to FOO. If a key repeats across constants, the later put
        // wins.
        val enumClass = adapter.type!!.java as Class<E>
        for (constant in enumClass.enumConstants) {
            val value = constant.value.toString()
            val name = (constant as Enum<*>).name
            constantsByName[name] = constant
            constantsByName[value] = constant

            // If this enum constant has an @WireEnumConstant(declaredName) override, add it also.
            val declaredField = enumClass.getDeclaredField(name)
            val wireEnumConstant: WireEnumConstant? = declaredField.getAnnotation(WireEnumConstant::class.java)
            if (wireEnumConstant != null && wireEnumConstant.declaredName.isNotEmpty()) {
                constantsByName[wireEnumConstant.declaredName] = constant
            }
        }
    }

    /**
     * An unknown string gives null, so callers must check for it.
     */
    override fun fromString(value: String): E? = constantsByName[value]

    /**
     * The Int value is returned, so a constant is written as a JSON number and not as its name.
     */
    override fun toStringOrNumber(value: E) = value.value
}
