/*
 * Runs one deferred ad-impression report: without a backend on the facade it only logs the call,
 * otherwise the four inputs are validated and the resulting data goes to the backend unless
 * validation returns null or the impression code is excluded.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AdImpressionTask(
    val gateway: AnalyticsFacade,
    val adNetwork: String,
    val revenue: Double,
    val placement: String,
    val adSource: String,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            gateway.logNotInitialized("adImpression")
        } else {
            val adImpressionData = ValidatorRules.validateAdImpression(adNetwork, revenue, placement, adSource)
            if (adImpressionData != null && !Validator.isExcluded("adrv", null)) {
                core.sendAdImpression(adImpressionData)
            }
        }
    }
}
