/*
 * Defers a finish-progression event: with a backend present, the name and a clone of the
 * parameters are validated, and the validated name and parameters are sent unless the event name
 * is excluded under the progression code shared with StartProgressionTask.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class FinishProgressionTask(
    val gateway: AnalyticsFacade,
    val parameters: DTDFinishProgressionEventParameters,
    val eventName: String,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            gateway.logNotInitialized("finishProgressionEvent")
        } else {
            val event =
                ValidatorRules.validateFinishProgressionEvent(eventName, parameters.clone())
            if (event != null && !Validator.isExcluded("pe", eventName)) {
                core.sendFinishProgression(event.eventName, event.parameters)
            }
        }
    }
}
