/*
 * Forwards GPS replay actions from the UI to the injected controller, each in its own coroutine on
 * the view model's scope, so calls return at once and are cancelled when the view model is
 * cleared. The UI reads replay progress from the controller's own state flow rather than from
 * these calls' results.
 */
package com.valdario.nextlimit.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdario.nextlimit.core.domain.GpsReplayController
import com.valdario.nextlimit.core.model.GpsReplayPlaybackSpeed
import com.valdario.nextlimit.core.model.GpsReplayState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class GpsReplayViewModel @Inject constructor(
    private val controller: GpsReplayController,
) : ViewModel() {
    val state: StateFlow<GpsReplayState> = controller.state

    fun importDocument(uri: String) {
        viewModelScope.launch { controller.importDocument(uri) }
    }

    fun play(
        speed: GpsReplayPlaybackSpeed,
        onActivated: () -> Unit,
    ) {
        viewModelScope.launch {
            // onActivated runs only if play returns a success; on failure nothing is called here.
            controller.play(speed).onSuccess { onActivated() }
        }
    }

    fun pause() {
        viewModelScope.launch { controller.pause() }
    }

    fun restart() {
        viewModelScope.launch { controller.restart() }
    }

    fun useLiveGps() {
        viewModelScope.launch { controller.useLiveGps() }
    }
}
