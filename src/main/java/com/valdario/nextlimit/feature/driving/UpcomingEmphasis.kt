/*
 * Three emphasis levels declared LOW, NORMAL, HIGH, so ordinal order ranks them.
 */
package com.valdario.nextlimit.feature.driving

enum class UpcomingEmphasis { LOW, NORMAL, HIGH }
