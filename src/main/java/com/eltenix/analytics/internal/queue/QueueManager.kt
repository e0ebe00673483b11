/*
 * Wraps one daemon single-thread executor. Each task's Exception is logged and swallowed so later
 * tasks still run. An Error is not caught.
 */
package com.eltenix.analytics.internal.queue

import com.eltenix.analytics.internal.logger.Logger
import java.util.concurrent.Executors

/**
 * One background thread runs the SDK's work in the order it is posted.
 */
internal object QueueManager {
    private val incoming = Executors.newSingleThreadExecutor { Thread(it, "eltenix-incoming").apply { isDaemon = true } }

    fun runIncoming(task: () -> Unit) {
        incoming.execute {
            try {
                task()
            } catch (e: Exception) {
                Logger.error("A queued task has failed", e)
            }
        }
    }
}
