/*
 * Validates referral properties and sends them to the backend; with no backend it logs the
 * not-initialized error and stops.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class ReferrerAction(private val facade: AnalyticsFacade,
                                private val referrers: Map<DTDReferralProperty, String>) : () -> Unit {
    override fun invoke() {
        val backend = facade.backend
        if (backend == null) {
            facade.logNotInitialized("referrer")
            return
        }
        val properties = ValidatorRules.validateReferrer(referrers)
        // A null result from validateReferrer or an "rf" exclusion drops the properties without
        // any further message here.
        if (properties != null && !Validator.isExcluded("rf", null)) {
            backend.sendReferralProperties(properties)
        }
    }
}
