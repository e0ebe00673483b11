/*
 * On the incoming queue, resets the request and alive timers only while tracking is available and
 * the activity is active; otherwise it does nothing.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.queue.QueueManager

internal class ResetTimersDispatcher(private val module: AnalyticsModule) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming {
            if (module.config.getTrackingAvailable() && module.activity.isActive()) {
                module.timers.apply {
                    resetRequestTimer()
                    resetAliveTimer()
                }
            }
        }
    }
}
