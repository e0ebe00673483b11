/*
 * Resets A/B state after the user changes, but only when a remote config listener is set and the
 * app context reports user counting. It stops activation, clears markers, audience marks and
 * temporary processing, then rebuilds state. After that it either applies a loaded marker for the
 * new user or restarts the offer flow.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.domain.User

internal class UserChangeHandler(private val logic: AbTestLogicImpl) : (User) -> Unit {
    override operator fun invoke(prevUser: User) {
        if (logic.remoteConfigListener != null) {
            if (logic.appContext.isUserCounting()) {
                if (logic.remoteConfigListener != null) {
                    logic.tasks.activationTask.stopTask()
                    logic.userChangeInProgress = false
                    logic.audienceStore.removeAudienceCheckMarks()
                    logic.state.setExperimentMarker(null)
                    logic.state.setEventProvider(null)
                    logic.markerStorage.cacheExperimentMarker(null)
                    logic.audienceStore.clearTemporaryProcessedExperiments()
                    logic.markerStorage.stopActiveExperiment()
                    logic.experimentStore.createExperimentState()
                    logic.audienceStore.resetAudienceState()
                    logic.resetState()
                    val marker = logic.markerStorage.tryLoadExperimentMarker()
                    if (marker != null) {
                        logic.applyMarker(marker)
                    } else {
                        // If the previous user was in a group, the remote config parameters are
                        // cleared and the listener is told of a change before the new offer flow
                        // starts; otherwise the flow starts directly.
                        if (logic.markerStorage.isUserHasInvolvedGroup(prevUser)) {
                            logic.remoteConfigStore.clearRemoteConfigParameters()
                            logic.remoteConfigListener?.onPrepareToChange()
                            logic.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
                            logic.startOfferFlow()
                        } else {
                            logic.startOfferFlow()
                        }
                    }
                }
            }
        }
    }
}
