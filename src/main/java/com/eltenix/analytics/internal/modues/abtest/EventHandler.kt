/*
 * Adapts the logic object to a one-argument function that forwards each incoming event to
 * processEvent.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.domain.EventObject

internal class EventHandler(private val logic: AbTestLogicImpl) : (EventObject) -> Unit {
    override operator fun invoke(eventObject: EventObject) {
        logic.processEvent(eventObject)
    }
}
