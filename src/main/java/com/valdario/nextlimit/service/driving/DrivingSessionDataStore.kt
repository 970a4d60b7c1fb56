package com.valdario.nextlimit.service.driving

import javax.inject.Qualifier

/**
 * Binary retention keeps the qualifier visible to the injection framework's annotation processing.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
/**
 * Qualifies the DataStore dedicated to live driving-session runtime state.
 */
annotation class DrivingSessionDataStore
