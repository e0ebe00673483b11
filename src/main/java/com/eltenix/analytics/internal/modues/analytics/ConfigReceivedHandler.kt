/*
 * Handles a received ConfigEntry on the incoming queue: applies it, removes inactive users when
 * the config calls for it, resets the history mark if needed, and always resets timers.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.queue.QueueManager

internal class ConfigReceivedHandler(private val module: AnalyticsModule) : (ConfigEntry) -> Unit {
    override fun invoke(config: ConfigEntry) {
        QueueManager.runIncoming {
            // Evaluated before applyConfig so the check sees state from before the new config is
            // applied.
            val historyNeedReset = module.history.isHistoryNeedReset(config)

            module.config.applyConfig(config)

            if (module.config.checkIfNeedRemoveUsersData(config)) {
                module.removeUsers(module.users.getInactiveUsers())
            }

            if (historyNeedReset) module.history.resetHistoryMark()
            module.timers.resetTimers()
        }
    }
}
