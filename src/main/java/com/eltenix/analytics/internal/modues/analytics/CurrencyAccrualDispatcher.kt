/*
 * Timer callback that queues a debug log and module.accrueCurrency() on the incoming queue instead
 * of running them where invoked.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class CurrencyAccrualDispatcher(private val module: AnalyticsModule) : () -> Unit {
    override fun invoke() {
        QueueManager.runIncoming {
            Logger.debug("Currency accrual timer tick")
            module.accrueCurrency()
        }
    }
}
