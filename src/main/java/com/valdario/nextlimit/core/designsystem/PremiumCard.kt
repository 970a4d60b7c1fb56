/*
 * Wraps caller content in a Material 3 card with the app's large shape, surface-variant fill and
 * thin outline, stacking the content in a padded column.
 */
package com.valdario.nextlimit.core.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun PremiumCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(NextLimitSpacing.space20),
    content: @Composable ColumnScope.() -> Unit,
) {
    // One thin-stroke token sets both elevation and border width, so changing it alters both.
    Card(
        modifier = modifier,
        shape = NextLimitShapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = NextLimitDimensions.thinStroke),
        border = BorderStroke(width = NextLimitDimensions.thinStroke, color = MaterialTheme.colorScheme.outlineVariant),
    ) {
        // Padding sits inside the card, so the caller's modifier places the card while
        // contentPadding (default space20 on all sides) insets only the children.
        Column(modifier = Modifier.padding(contentPadding), content = content)
    }
}
