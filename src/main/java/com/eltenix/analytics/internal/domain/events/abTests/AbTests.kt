/*
 * Types of the A/B flow: an experiment with each group's name mapped to its values, the group a
 * user was given, and the ID of an experiment the user qualifies for.
 */
package com.eltenix.analytics.internal.domain.events.abTests

/**
 * An experiment of the remote config: a user becomes suitable with the event named in audience
 * (any user when it is null) on the given app version (any when null).
 */
internal class Experiment(
    val id: Long,
    val isActivated: Boolean,
    val audience: String?,
    val appVersion: String?,
    val groups: Map<String, Map<String, Any>>,
)

internal data class ExperimentMarker(val experimentId: Long, val group: String)

internal data class SuitableExperiment(val experimentId: Long)
