/*
 * Declares the A/B operations; the manager adds initialize, which takes the logic to forward to
 * and the lifecycle to follow.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository

internal interface AbTestLogic {
    fun applyConfig()
    fun resetConfig()
    fun getConfig(): Map<String, Any>
    fun startActivity()
    fun stopActivity()
}

internal interface AbTestManager : AbTestLogic {
    fun initialize(abTestLogic: AbTestLogic, repository: ILifecycleRepository)
}
