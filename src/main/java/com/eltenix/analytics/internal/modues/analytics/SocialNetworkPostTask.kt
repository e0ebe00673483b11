/*
 * Defers a social-network post report: network and source name are validated into post data, and
 * that data, not a name, is what the exclusion check receives before the backend is called; with
 * no backend only a log is written.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDSocialNetwork
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SocialNetworkPostTask(
    val gateway: AnalyticsFacade,
    val network: DTDSocialNetwork,
    val sourceName: String,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            gateway.logNotInitialized("socialNetworkPost")
        } else {
            val data = ValidatorRules.validateSocialNetworkPost(network, sourceName)
            if (data != null && !Validator.isExcluded("sp", data)) {
                core.sendSocialNetworkPost(data)
            }
        }
    }
}
