/*
 * Direction confidence is 0.65 plus match times 0.35, clamped.
 */
@file:JvmName("DrivingConfidenceCalculatorKt")

package com.valdario.nextlimit.provider.osm.confidence

internal const val MINIMUM_DIRECTION_CONFIDENCE = 0.65

internal const val DIRECTION_CONFIDENCE_RANGE = 0.35
