/*
 * Renders design-tool previews of the speed limit sign on a dark background, one for each of
 * several limit values and one with no limit. Every annotated preview only passes its limit to the
 * shared SpeedLimitPreview. That helper applies the dark app theme, fills a background surface and
 * centres a 140 dp sign whose state follows from whether the limit is null.
 */
package com.valdario.nextlimit.core.designsystem.preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.valdario.nextlimit.core.designsystem.NextLimitTheme
import com.valdario.nextlimit.core.designsystem.SpeedLimitSign
import com.valdario.nextlimit.core.designsystem.SpeedLimitSignState

/**
 * Shared by every preview annotation below as its backgroundColor; it must be a compile-time
 * constant to appear in an annotation argument, and the leading FF byte makes it fully opaque in
 * ARGB form.
 */
private const val PREVIEW_BACKGROUND = 0xFF090C10

/**
 * A 220 dp square around the 140 dp sign leaves (220 - 140) / 2 = 40 dp of margin on each side.
 */
@Preview(name = "Vienne 30", widthDp = 220, heightDp = 220, showBackground = true, backgroundColor = PREVIEW_BACKGROUND)
@Composable
private fun SpeedLimit30Preview() {
    SpeedLimitPreview(limitKph = 30)
}

@Preview(name = "Vienne 50", widthDp = 220, heightDp = 220, showBackground = true, backgroundColor = PREVIEW_BACKGROUND)
@Composable
private fun SpeedLimit50Preview() {
    SpeedLimitPreview(limitKph = 50)
}

@Preview(name = "Vienne 70", widthDp = 220, heightDp = 220, showBackground = true, backgroundColor = PREVIEW_BACKGROUND)
@Composable
private fun SpeedLimit70Preview() {
    SpeedLimitPreview(limitKph = 70)
}

@Preview(name = "Vienne 80", widthDp = 220, heightDp = 220, showBackground = true, backgroundColor = PREVIEW_BACKGROUND)
@Composable
private fun SpeedLimit80Preview() {
    SpeedLimitPreview(limitKph = 80)
}

@Preview(name = "Vienne 90", widthDp = 220, heightDp = 220, showBackground = true, backgroundColor = PREVIEW_BACKGROUND)
@Composable
private fun SpeedLimit90Preview() {
    SpeedLimitPreview(limitKph = 90)
}

@Preview(name = "Vienne 110", widthDp = 220, heightDp = 220, showBackground = true, backgroundColor = PREVIEW_BACKGROUND)
@Composable
private fun SpeedLimit110Preview() {
    SpeedLimitPreview(limitKph = 110)
}

@Preview(name = "Vienne 130", widthDp = 220, heightDp = 220, showBackground = true, backgroundColor = PREVIEW_BACKGROUND)
@Composable
private fun SpeedLimit130Preview() {
    SpeedLimitPreview(limitKph = 130)
}

@Preview(name = "Vienne Unknown", widthDp = 220, heightDp = 220, showBackground = true, backgroundColor = PREVIEW_BACKGROUND)
@Composable
private fun SpeedLimitUnknownPreview() {
    // A null limit is the only input that makes SpeedLimitPreview pick the UNKNOWN state.
    SpeedLimitPreview(limitKph = null)
}

@Composable
private fun SpeedLimitPreview(limitKph: Int?) {
    // Forcing the dark theme makes colorScheme.background come from the dark scheme, whatever the
    // preview host's system setting is.
    NextLimitTheme(darkTheme = true) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.Center) {
                // The state is derived from the limit: null gives UNKNOWN, and any number, such as
                // 50, gives CURRENT.
                SpeedLimitSign(
                    limitKph = limitKph,
                    size = 140.dp,
                    state = if (limitKph == null) SpeedLimitSignState.UNKNOWN else SpeedLimitSignState.CURRENT,
                )
            }
        }
    }
}
