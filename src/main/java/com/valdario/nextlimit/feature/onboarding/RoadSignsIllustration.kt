/*
 * Draws part of an onboarding screen: a perspective road with lane markers on a Canvas, with two
 * speed-limit signs laid over it, plus a step that pairs a header with a card of three rows. The
 * road and markers are computed from the canvas size on every draw, using the ratio constants
 * below. The signs are separate composables placed on top by the enclosing Box.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.valdario.nextlimit.core.designsystem.NextLimitColors
import com.valdario.nextlimit.core.designsystem.NextLimitDimensions
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.PremiumCard
import com.valdario.nextlimit.core.designsystem.SpeedLimitSign
import com.valdario.nextlimit.core.designsystem.SpeedLimitSignState

// Geometry constants used to draw the road and its lane markers.
private const val ROAD_TOP_LEFT_RATIO = 0.42f
/**
 * The ratios are fractions of canvas width: the top edge spans 0.16 of the width and the bottom
 * edge 0.76, which makes the road narrow toward the top.
 */
private const val ROAD_TOP_RIGHT_RATIO = 0.58f
private const val ROAD_BOTTOM_LEFT_RATIO = 0.12f
private const val ROAD_BOTTOM_RIGHT_RATIO = 0.88f
/**
 * Vertical positions are fractions of canvas height; each marker is 0.12 of the height tall, so
 * the bottom one ends at 0.88.
 */
private const val LANE_MARKER_TOP = 0.16f
private const val LANE_MARKER_MIDDLE = 0.46f
private const val LANE_MARKER_BOTTOM = 0.76f
/**
 * The half-width grows with y as 0.012 + 0.01·y of the width; at y = 0.76 it is 0.0196, so the
 * full marker is 0.0392 of the width.
 */
private const val LANE_MARKER_BASE_HALF_WIDTH = 0.012f
private const val LANE_MARKER_WIDTH_GROWTH = 0.01f
private const val LANE_MARKER_FULL_WIDTH_FACTOR = 2f
private const val LANE_MARKER_HEIGHT_RATIO = 0.12f

// Perspective road with lane markings, flanked by the current (90) and upcoming (70) limit signs.
@Composable internal fun RoadSignsIllustration() {
    val roadColor = NextLimitColors.SurfaceRaised
    val laneColor = NextLimitColors.TextSecondary
    // The description names the same limits passed to the two signs below, so the two should be
    // changed together.
    Box(Modifier.fillMaxWidth().height(240.dp).semantics { contentDescription = "Route, limitation 90 puis limitation 70" }) {
        Canvas(Modifier.fillMaxSize()) {
            // The path runs top-left, top-right, bottom-right, bottom-left, and close() joins it
            // back into a filled trapezoid.
            val road = Path().apply { moveTo(size.width * ROAD_TOP_LEFT_RATIO, 0f); lineTo(size.width * ROAD_TOP_RIGHT_RATIO, 0f); lineTo(size.width * ROAD_BOTTOM_RIGHT_RATIO, size.height); lineTo(size.width * ROAD_BOTTOM_LEFT_RATIO, size.height); close() }
            drawPath(road, roadColor)
            // On a 400-wide canvas at y = 0.16, w = 4.8 + 0.64 = 5.44, so the rectangle starts at
            // x = 194.56 and is 10.88 wide, centred on the road.
            listOf(LANE_MARKER_TOP,LANE_MARKER_MIDDLE,LANE_MARKER_BOTTOM).forEach { y -> val w = size.width*LANE_MARKER_BASE_HALF_WIDTH + size.width*LANE_MARKER_WIDTH_GROWTH*y; drawRect(laneColor, Offset(size.width/2f-w, size.height*y), Size(LANE_MARKER_FULL_WIDTH_FACTOR*w, size.height*LANE_MARKER_HEIGHT_RATIO)) }
        }
        // The Box stacks its children in order, so both signs are drawn over the canvas; the
        // negative y offset lifts this sign up from the bottom edge.
        SpeedLimitSign(90, NextLimitDimensions.speedSignSmall, SpeedLimitSignState.CURRENT, Modifier.align(Alignment.BottomStart).offset(NextLimitSpacing.space20, -NextLimitSpacing.space20))
        // The negative x offset moves this sign in from the right edge.
        SpeedLimitSign(70, NextLimitDimensions.speedSignSmall, SpeedLimitSignState.UPCOMING, Modifier.align(Alignment.TopEnd).offset(-NextLimitSpacing.space20, NextLimitSpacing.space12))
    }
}
/**
 * The header and the card are emitted as siblings with no wrapping layout, so the caller's layout
 * decides how they are arranged.
 */
@Composable internal fun ParallelUseStep() {
    StepHeader(stringResource(R.string.onboarding_parallel_title), stringResource(R.string.onboarding_parallel_body))
    // The three rows stack in a fixed order, with space12 between them.
    PremiumCard(modifier = Modifier.fillMaxWidth()) { Column(verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12)) { ParallelAppRow(stringResource(R.string.onboarding_parallel_navigation)); ParallelAppRow(stringResource(R.string.onboarding_parallel_maps)); ParallelAppRow(stringResource(R.string.onboarding_parallel_music)) } }
}
