/*
 * Fills a missing app version from the app context, applies the user data, then processes events
 * only when no experiment marker is cached.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.backend.repository.UserData

internal class UserDataHandler(private val logic: AbTestLogicImpl) : (UserData) -> Unit {
    override operator fun invoke(userData: UserData) {
        if (userData.appVersion == null) {
            userData.appVersion = logic.appContext.getAppData().appVersion
        }
        logic.applyUserData(userData)
        if (logic.markerStorage.tryLoadExperimentMarker() == null) {
            logic.processEvent(null)
        }
    }
}
