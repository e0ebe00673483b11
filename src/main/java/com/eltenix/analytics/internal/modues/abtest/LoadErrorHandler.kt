/*
 * On a load failure, logs the error, reports failure and finishes loading only when no experiment
 * marker is cached; with a cached marker the exception is ignored.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.internal.logger.Logger

internal class LoadErrorHandler(private val logic: AbTestLogicImpl) : (Exception) -> Unit {
    override operator fun invoke(exception: Exception) {
        if (logic.markerStorage.tryLoadExperimentMarker() == null) {
            Logger.error("", exception)
            logic.remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
            AbTestLogicImpl.finishLoading(logic)
        }
    }
}
