/*
 * A terminal event can finish the service only if its sequence is above previousSequence and the
 * session is IDLE, so sequence 5 after 5 fails.
 */
@file:JvmName("DrivingForegroundServiceKt")

package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.DriveSessionState

fun terminalCanFinishService(
    terminal: DrivingSessionTerminalEvent,
    previousSequence: Long,
    sessionState: DriveSessionState,
): Boolean = terminal.sequence > previousSequence && sessionState == DriveSessionState.IDLE
