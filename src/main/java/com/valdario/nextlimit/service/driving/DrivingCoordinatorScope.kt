package com.valdario.nextlimit.service.driving

import javax.inject.Qualifier

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/** Qualifies the coroutine scope used by the driving coordinator. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class DrivingCoordinatorScope
