/*
 * Routes profile set, get and increment requests onto the incoming queue, where each first checks
 * that a service is set and then validates the key before calling the service. set, increment and
 * getValue rewrite a key that matches a ReservedKey case-insensitively to that key's spelling.
 * set, increment and setValue drop keys excluded under "pl". checkInitialized is also used by the
 * separate clear and unset actions.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator

internal class PeopleManager {
    var service: PeopleService? = null

    fun set(key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!checkInitialized(this, "set")) return@runIncoming
            // Null here ends the block with no service call: a reserved key got the wrong value
            // type, validation failed, or the key is excluded.
            val valid = validateParameter(this, key, value, "set") ?: return@runIncoming
            service?.setValue(valid.key, valid.peopleParameter)
        }
    }

    /**
     * Unlike set, this does no reserved-key mapping or type check, and the exclusion test runs on
     * the key that validateSet returns.
     */
    fun setValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!checkInitialized(this, methodName)) return@runIncoming
            val valid = PeopleValidatorRules.validateSet(methodName, key, value) ?: return@runIncoming
            if (Validator.isExcluded("pl", valid.key)) return@runIncoming
            service?.setValue(valid.key, valid.peopleParameter)
        }
    }

    fun getValue(methodName: String, key: String, completionHandler: (PeopleParameter?) -> Unit) {
        QueueManager.runIncoming {
            // Each early exit still calls the handler with null, so a caller waiting for the
            // result gets an answer.
            if (!checkInitialized(this, methodName)) {
                completionHandler(null)
                return@runIncoming
            }

            val normalizedKey = PeopleValidatorRules.validateKey(methodName, key)
            if (normalizedKey == null) {
                completionHandler(null)
                return@runIncoming
            }
            // For a reserved key spelled "abc", input "ABC" is read as "abc"; getValue applies no
            // exclusion check.
            val reserved = ReservedKey.values().firstOrNull { it.key.equals(normalizedKey, ignoreCase = true) }
            val finalKey = reserved?.key ?: normalizedKey

            service?.getValue(finalKey, completionHandler)
        }
    }

    fun increment(key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!checkInitialized(this, "increment")) return@runIncoming
            val valid = validateParameter(this, key, value, "increment") ?: return@runIncoming
            service?.increment(valid.key, valid.peopleParameter)
        }
    }

    companion object {
        /**
         * Logs an error and returns false when no service is set; callers stop on false.
         */
        fun checkInitialized(manager: PeopleManager, methodName: String): Boolean {
            if (manager.service == null) {
                Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!")
                return false
            }
            return true
        }

        /** Maps reserved keys to their canonical spelling, then validates the key and value. */
        fun validateParameter(
            manager: PeopleManager,
            key: String,
            value: PeopleParameter,
            methodName: String,
        ): PeopleValidatorRules.ValidPeopleParameter? {
            val reserved = ReservedKey.values().firstOrNull { it.key.equals(key, ignoreCase = true) }
            val finalKey = reserved?.key ?: key
            // Reserved keys are type-checked first, so a mismatched value is rejected before
            // general validation.
            if (reserved != null && !PeopleValidatorRules.validateReservedValueType(reserved, value)) return null
            val valid = PeopleValidatorRules.validateSet(methodName, finalKey, value)
            if (Validator.isExcluded("pl", finalKey)) return null
            return valid
        }
    }
}
