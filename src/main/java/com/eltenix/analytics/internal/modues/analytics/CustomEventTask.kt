/*
 * Defers a custom event: once a backend exists, the name and raw parameter map are validated, and
 * the validated name and parameters, not the caller's, are sent unless the event name is excluded.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDCustomEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class CustomEventTask(
    val gateway: AnalyticsFacade,
    val eventName: String,
    val eventParameters: DTDCustomEventParameters,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            gateway.logNotInitialized("customEvent")
        } else {
            val event = ValidatorRules.validateCustomEvent(eventName, eventParameters.params)
            if (event != null && !Validator.isExcluded("ce", eventName)) {
                core.sendCustomEvent(event.name, event.params)
            }
        }
    }
}
