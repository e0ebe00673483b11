/*
 * Holds shared checks: the exclusion map that ModuleConfig.applyConfig sets, and a generic range
 * check that logs a value outside its bounds.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger

internal object Validator {
    /** Event codes the server's config excludes, each with its excluded values (none: all). */
    @Volatile
    var excluded: Map<String, List<String>> = emptyMap()

    fun isExcluded(code: String, value: Any?): Boolean {
        val values = excluded[code] ?: return false
        // An empty list excludes every value of the code. Otherwise the value's toString must
        // match; e.g. "ce" with ["secret"] excludes only "secret".
        val result = values.isEmpty() || value?.toString() in values
        if (result) Logger.info("The event '$code' ${value ?: ""} is excluded by the server's config")
        return result
    }

    fun <T : Comparable<T>> inInterval(method: String, what: String, value: T, min: T, max: T): Boolean {
        // Both bounds are inclusive.
        if (value in min..max) return true
        Logger.error("In the $method method: $what $value is not in the interval [$min, $max]")
        return false
    }
}
