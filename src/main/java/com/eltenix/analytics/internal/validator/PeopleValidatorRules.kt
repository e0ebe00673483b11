/*
 * Checks people-property input: keys go through ValidatorRules.validateName with a limit of 64
 * characters, values must be of an allowed kind, and reserved keys must match their declared
 * class. Each check logs its reason on failure and returns null, false or a shortened list.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.people.ReservedKey

internal object PeopleValidatorRules {
    class ValidPeopleParameter(val key: String, val peopleParameter: PeopleParameter)

    fun validateKey(methodName: String, key: String): String? =
        ValidatorRules.validateName(methodName, "The key", key, 64)

    fun validateSet(methodName: String, key: String, value: PeopleParameter): ValidPeopleParameter? {
        val validKey = validateKey(methodName, key) ?: return null
        /**
         * E.g. a 300-character String or a list holding a number is refused, while an empty list
         * passes.
         */
        val allowed = when (val v = value.value) {
            is String -> v.length <= 255
            is Number, is Boolean -> true
            is List<*> -> v.all { it is String }
            else -> false
        }
        if (!allowed) {
            Logger.error("In the $methodName method: the value of '$key' must be a String of up to 255 characters, a number, a Boolean or a list of Strings")
            return null
        }
        return ValidPeopleParameter(validKey, value)
    }

    fun validateReservedValueType(reserved: ReservedKey, value: PeopleParameter): Boolean {
        // isInstance lets AGE take any Number, Int or Double alike. A null value always fails.
        if (reserved.type.isInstance(value.value)) return true
        Logger.error("The value of '${reserved.key}' must be a ${reserved.type.simpleName}")
        return false
    }

    /**
     * Each invalid key is dropped on its own, so the result may be shorter or empty. Kept keys are
     * trimmed.
     */
    fun validateUnset(methodName: String, keys: List<String>): List<String> =
        keys.mapNotNull { validateKey(methodName, it) }
}
