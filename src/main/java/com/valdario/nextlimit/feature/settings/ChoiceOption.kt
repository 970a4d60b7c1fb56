/*
 * Pairs a selectable value of any type with its display label.
 */
package com.valdario.nextlimit.feature.settings

internal data class ChoiceOption<T>(
    val value: T,
    val label: String,
)
