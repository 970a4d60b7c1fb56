/*
 * Defines a dependency-injection qualifier that marks the announcement engine binding used by the
 * simulator.
 */
package com.valdario.nextlimit.feature.settings.simulator

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class SimulatorAnnouncementEngine
