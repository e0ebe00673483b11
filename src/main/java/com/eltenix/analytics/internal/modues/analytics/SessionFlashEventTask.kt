/*
 * Sends a session flash event carrying the current session id, converted to Long; nothing is sent
 * when the flash code is excluded or no session id exists.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.SessionFlashEvent
import com.eltenix.analytics.internal.validator.Validator

internal class SessionFlashEventTask(val core: AnalyticsModule) : () -> Unit {
    override fun invoke() {
        if (!Validator.isExcluded("al", null)) {
            core.sessionInfo.sessionId?.let {
                core.sender.sendFlashEvent(SessionFlashEvent(it.toLong()))
            }
        }
    }
}
