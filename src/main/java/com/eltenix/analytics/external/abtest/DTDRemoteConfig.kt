/*
 * Defines the result enums and the callback interface through which the A/B module reports
 * remote-config loading and group changes to the app.
 */
package com.eltenix.analytics.external.abtest

enum class DTDRemoteConfigChangeResult { Success, Failure }

enum class DTDRemoteConfigReceiveResult { Success, Empty }

/**
 * Told of the remote config's arrival and of each change of the A/B group's values.
 */
interface DTDRemoteConfigListener {
    fun onReceived(result: DTDRemoteConfigReceiveResult)
    fun onPrepareToChange()
    fun onChanged(result: DTDRemoteConfigChangeResult, ex: Exception? = null)
}
