/*
 * Sets the current level on the backend if it falls in the accepted range; with no backend it logs
 * the not-initialized error and stops.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class SetCurrentLevelAction(private val facade: AnalyticsFacade,
                                 private val level: Int) : () -> Unit {
    override fun invoke() {
        val backend = facade.backend
        if (backend == null) {
            facade.logNotInitialized("setCurrentLevel")
            return
        }
        // The bounds passed are 1 and Int.MAX_VALUE - 1, so level 0 or any negative level is
        // rejected and reported as a canceled call.
        if (Validator.inInterval(
                        "SetCurrentLevel", "The level argument value", level,
                        1, Int.MAX_VALUE - 1)) {
            backend.setCurrentLevel(level)
        } else {
            ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
        }
    }
}
