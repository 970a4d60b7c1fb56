/*
 * Rounded corner shapes that grow from 8 to 28 dp, also packed into a Material Shapes set.
 */
package com.valdario.nextlimit.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

object NextLimitShapes {
    val small = RoundedCornerShape(8.dp)
    val medium = RoundedCornerShape(14.dp)
    val large = RoundedCornerShape(20.dp)
    val extraLarge = RoundedCornerShape(28.dp)

    /**
     * extraSmall reuses small, so both slots get 8 dp corners.
     */
    val materialShapes = Shapes(
        extraSmall = small,
        small = small,
        medium = medium,
        large = large,
        extraLarge = extraLarge,
    )
}
