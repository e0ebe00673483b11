/*
 * Removes the given profile keys through the manager's service once it is set: each key is mapped
 * to its reserved spelling, the list is validated, and keys excluded under "pl" are removed.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.Validator

internal class UnsetAction(
    private val manager: PeopleManager,
    private val keys: List<String>,
) : () -> Unit {
    private val methodName = "unset"

    override fun invoke() {
        if (!PeopleManager.checkInitialized(manager, methodName)) return
        val normalized = keys.map { key ->
            val reserved = ReservedKey.values().firstOrNull { it.key.equals(key, ignoreCase = true) }
            reserved?.key ?: key
        }
        val validKeys = PeopleValidatorRules.validateUnset(methodName, normalized)
            .filterNot { Validator.isExcluded("pl", it) }
        // Skips the service call when no key survives filtering.
        if (validKeys.isEmpty()) return
        manager.service?.unset(validKeys)
    }
}
