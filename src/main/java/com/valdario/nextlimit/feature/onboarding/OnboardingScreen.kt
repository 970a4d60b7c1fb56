package com.valdario.nextlimit.feature.onboarding

// Geometry constants used to draw the road and its lane markers.
private const val ROAD_TOP_LEFT_RATIO = 0.42f
private const val ROAD_TOP_RIGHT_RATIO = 0.58f
/**
 * Bottom span 0.76 versus top span 0.16; each left/right pair sums to 1, keeping the road centred.
 */
private const val ROAD_BOTTOM_LEFT_RATIO = 0.12f
private const val ROAD_BOTTOM_RIGHT_RATIO = 0.88f
private const val LANE_MARKER_TOP = 0.16f
private const val LANE_MARKER_MIDDLE = 0.46f
private const val LANE_MARKER_BOTTOM = 0.76f
private const val LANE_MARKER_BASE_HALF_WIDTH = 0.012f
private const val LANE_MARKER_WIDTH_GROWTH = 0.01f
private const val LANE_MARKER_FULL_WIDTH_FACTOR = 2f
private const val LANE_MARKER_HEIGHT_RATIO = 0.12f
