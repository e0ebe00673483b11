/*
 * Reports a level-up with the current resource balance to the backend; with no backend it logs the
 * not-initialized error and stops.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.CurrentBalanceEvent
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class LevelUpAction(private val facade: AnalyticsFacade, private val level: Int,
                                private val resources: Map<String, Long>) : () -> Unit {
    override fun invoke() {
        val backend = facade.backend
        if (backend == null) {
            facade.logNotInitialized("levelUp")
            return
        }
        val validated = ValidatorRules.validateLevelUp(level, CurrentBalanceEvent(resources))
        // Validation runs before the "lu" exclusion check; either a null result or an exclusion
        // drops the event.
        if (!Validator.isExcluded("lu", null)) {
            // The raw level is sent together with the validated balance.
            if (validated != null) backend.levelUp(level, validated)
        }
    }
}
