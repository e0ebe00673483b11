/*
 * Function object that passes a list of experiments to the experiment store's
 * deleteInactiveExperimentsState, so it can be registered as a plain callback.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.domain.events.abTests.Experiment

internal class InactiveExperimentsCleaner(private val logic: AbTestLogicImpl) : (List<Experiment>) -> Unit {
    override operator fun invoke(experiments: List<Experiment>) {
        logic.experimentStore.deleteInactiveExperimentsState(experiments)
    }
}
