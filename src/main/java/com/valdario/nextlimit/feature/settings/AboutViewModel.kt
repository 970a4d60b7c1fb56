/*
 * Exposes a read-only state flow of AboutUiState built once from its defaults; no code here ever
 * updates it.
 */
package com.valdario.nextlimit.feature.settings

import androidx.lifecycle.ViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AboutViewModel @Inject constructor() : ViewModel() {
    /**
     * Kept private so that outside code can only read the view below.
     */
    private val mutableUiState = MutableStateFlow(AboutUiState())
    val uiState: StateFlow<AboutUiState> = mutableUiState.asStateFlow()
}
