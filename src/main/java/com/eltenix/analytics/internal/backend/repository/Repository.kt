/*
 * Plain holders for one offered group, a parsed remote config with its version, and app data
 * holding the version name.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.Experiment

internal data class ExperimentOffer(val experimentId: Long, val group: String)

internal class RemoteConfig(val experiments: List<Experiment>, val version: Long)

internal class UserData(var appVersion: String? = null)
