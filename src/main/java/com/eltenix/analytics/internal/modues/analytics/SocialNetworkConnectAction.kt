/*
 * Connects a social network through the backend after validation; with no backend it logs the
 * not-initialized error and stops.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SocialNetworkConnectAction(private val facade: AnalyticsFacade,
                                private val network: DTDSocialNetwork) : () -> Unit {
    override fun invoke() {
        val backend = facade.backend
        if (backend == null) {
            facade.logNotInitialized("socialNetworkConnect")
            return
        }
        val validated = ValidatorRules.validateSocialNetworkConnect(network)
        // Unlike the other actions here, the exclusion check receives the validated network rather
        // than null, and a null validation result or an exclusion drops the call.
        if (validated != null && !Validator.isExcluded("sc", validated)) {
            backend.socialNetworkConnect(validated)
        }
    }
}
