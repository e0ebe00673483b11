/*
 * Same steps as the data reset: applyUserData(null), then processEvent(null), in that order.
 */
package com.eltenix.analytics.internal.modues.abtest

internal class ResetAbTestStateTask(private val logic: AbTestLogicImpl) : () -> Unit {
    override operator fun invoke() {
        logic.applyUserData(null)
        logic.processEvent(null)
    }
}
