/*
 * Defers a start-progression event: the parameters are cloned and validated, and the validated
 * parameters are sent with the caller's event name unless that name is excluded under the same
 * progression code FinishProgressionTask uses.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class StartProgressionTask(
    val gateway: AnalyticsFacade,
    val parameters: DTDStartProgressionEventParameters,
    val eventName: String,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            gateway.logNotInitialized("startProgressionEvent")
        } else {
            val validatedParams =
                ValidatorRules.validateStartProgressionEvent(eventName, parameters.clone())
            // A null from validation drops the event before the exclusion check.
            if (validatedParams != null && !Validator.isExcluded("pe", eventName)) {
                core.sendStartProgression(eventName, validatedParams)
            }
        }
    }
}
