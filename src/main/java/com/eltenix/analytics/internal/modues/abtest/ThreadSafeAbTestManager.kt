/*
 * Wraps an AbTestLogic so that config and activity calls, including those caused by app lifecycle
 * changes, run on the incoming queue instead of the caller's thread. initialize must come first:
 * until then logic is null, so queued calls do nothing, and applyConfig and resetConfig log an
 * error.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager

internal class ThreadSafeAbTestManager : AbTestManager {

    private var logic: AbTestLogic? = null

    private val lifecycleListener = LifecycleListener()

    override fun initialize(abTestLogic: AbTestLogic, repository: ILifecycleRepository) {
        logic = abTestLogic
        repository.addLifeCycleListener(lifecycleListener)
    }

    override fun applyConfig() {
        QueueManager.runIncoming {
            logic?.applyConfig() ?: logNotInitialized("applyConfig")
        }
    }

    override fun resetConfig() {
        QueueManager.runIncoming {
            logic?.resetConfig() ?: logNotInitialized("resetConfig")
        }
    }

    /**
     * Unlike the other calls, getConfig runs on the calling thread and returns an empty map before
     * initialization.
     */
    override fun getConfig() =
        (logic?.getConfig() ?: emptyMap())

    override fun startActivity() {
        QueueManager.runIncoming {
            logic?.startActivity()
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming {
            logic?.stopActivity()
        }
    }

    private fun logNotInitialized(methodName: String) {
        Logger.error("In the $methodName method error has occurred: The SDK is not initialized yet!", null)
    }

    /**
     * Maps going to the background to stopActivity and coming to the foreground to startActivity,
     * with both calls queued.
     */
    inner class LifecycleListener : ILifecycle {
        override fun onEnterBackground() {
            QueueManager.runIncoming {
                logic?.stopActivity()
            }
        }

        override fun onEnterForeground() {
            QueueManager.runIncoming {
                logic?.startActivity()
            }
        }

    }

}
