/*
 * Defers a tutorial-step report: the step is validated, and the validated step, not the raw one,
 * is both checked for exclusion and sent; a null result or a missing backend sends nothing.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class TutorialTask(
    val gateway: AnalyticsFacade,
    val tutorialStep: Int,
) : () -> Unit {
    override fun invoke() {
        val core = gateway.backend
        if (core == null) {
            gateway.logNotInitialized("tutorial")
        } else {
            val step = ValidatorRules.validateTutorial(tutorialStep)
            if (step != null && !Validator.isExcluded("tr", step)) {
                core.sendTutorial(step)
            }
        }
    }
}
