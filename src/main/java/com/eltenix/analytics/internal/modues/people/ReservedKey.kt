/*
 * Pairs each reserved people key with the class its value must be an instance of, as checked by
 * PeopleValidatorRules.validateReservedValueType.
 */
package com.eltenix.analytics.internal.modues.people

import kotlin.reflect.KClass

/** The keys with a set meaning and value type; they match whatever their case. */
internal enum class ReservedKey(val key: String, val type: KClass<*>) {
    NAME("name", String::class),
    EMAIL("email", String::class),
    PHONE("phone", String::class),
    PHOTO("photo", String::class),
    GENDER("gender", String::class),
    AGE("age", Number::class),
}
