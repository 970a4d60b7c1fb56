/*
 * Shows the About page. AboutRoute reads AboutViewModel's uiState in a lifecycle-aware way and
 * passes it to the stateless AboutScreen. AboutScreen draws a header with a back action, a card
 * with the product name and tagline from that state, and then fixed string resources for the
 * description, privacy, attribution and license text.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.designsystem.PremiumCard

/**
 * Wires the screen to its ViewModel. By default hiltViewModel() gets the instance from the current
 * ViewModelStoreOwner, so recompositions reuse the same ViewModel and do not create a new one.
 */
@Composable
fun AboutRoute(
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AboutViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED. The by delegate makes the screen
    // recompose each time a new state is emitted.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    AboutScreen(
        uiState = uiState,
        onBackClick = onBackClick,
        modifier = modifier,
    )
}

/**
 * Stateless, so previews or tests can pass any AboutUiState and a stub back callback without a
 * ViewModel.
 */
@Composable
fun AboutScreen(
    uiState: AboutUiState,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters here. The background comes before the insets padding, so it also
    // fills the area behind the system bars. The insets padding comes before verticalScroll, so
    // the scroll viewport stays inside the safe area. The horizontal padding comes after the
    // scroll, so it applies to the content and scrolls with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = NextLimitSpacing.space24),
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space20),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsScreenHeader(
            title = stringResource(R.string.about_title),
            onBackClick = onBackClick,
        )
        // Only the two values in this card come from uiState. Everything below it is static
        // resource text.
        PremiumCard(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = uiState.productName,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = NextLimitTypography.roadName,
                )
                Text(
                    text = uiState.tagline,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = NextLimitTypography.body,
                )
            }
        }
        Text(
            text = stringResource(R.string.about_description),
            color = MaterialTheme.colorScheme.onBackground,
            style = NextLimitTypography.body,
        )
        // The privacy, attribution and license lines use the caption style and a variant color so
        // they read as secondary to the description above.
        Text(
            text = stringResource(R.string.about_privacy),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = NextLimitTypography.caption,
        )
        Text(
            text = stringResource(R.string.about_osm_attribution),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = NextLimitTypography.caption,
        )
        Text(
            text = stringResource(R.string.about_osm_license),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = NextLimitTypography.caption,
        )
    }
}
