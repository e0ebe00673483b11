/*
 * Takes a referrer string, queues it as a referrer event, requests a flush of buffered events, and
 * only then marks the referrer as sent in storage.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.ReferrerEvent

internal class RefererSentTask(
    val core: AnalyticsModule
) : (String) -> Unit {
    override fun invoke(encryptedSource: String) {
        val referrerEvent = ReferrerEvent(referrer = encryptedSource)
        core.events.addEvent(referrerEvent)
        core.sender.sendBufferedEvents()
        core.storage.setRefererSent(true)
    }
}
