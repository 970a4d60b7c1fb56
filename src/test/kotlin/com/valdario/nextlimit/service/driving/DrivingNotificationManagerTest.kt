/*
 * Checks the text and actions of the driving notification for each state
 * DrivingNotificationManager shows, reading the posted notification from Robolectric's shadow of
 * NotificationManager. The notification is read back under id 1907 after each call.
 */
package com.valdario.nextlimit.service.driving

import android.app.Notification
import android.app.NotificationManager
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitChange
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrivingNotificationManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The channel is created before anything is posted.
     */
    private val manager = DrivingNotificationManager(context).apply { createChannel() }
    private val posted = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun shown(): Notification = posted.getNotification(1907)

    private fun text() = shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * When `next` is null, the upcoming list is empty; otherwise it holds one change at
     * `distance`.
     */
    private fun snapshot(current: Int?, next: Int? = null, distance: Double = 120.0) = SpeedLimitSnapshot(
        currentSpeedLimit = current?.let(::SpeedLimit),
        upcomingChanges = listOfNotNull(next?.let { SpeedLimitChange(SpeedLimit(it), distance, ProviderConfidence(0.9)) }),
        roadPosition = null,
        confidence = ProviderConfidence(0.9),
        providerHealth = ProviderHealth.READY,
        observedAt = Instant.EPOCH,
    )

    @Test
    fun textFollowsTheSnapshotAndActionsReachTheService() {
        manager.showInitial()
        assertEquals(context.getString(R.string.driving_notification_searching), text())
        // Each action's PendingIntent is resolved to its saved intent, and the actions must come
        // in this order: stop, then mute for 15 minutes.
        assertEquals(
            listOf("STOP", "MUTE_15_MIN").map { "com.valdario.nextlimit.service.driving.action.$it" },
            shown().actions.map { shadowOf(it.actionIntent).savedIntent.action },
        )

        manager.update(snapshot(current = 50))
        assertEquals(context.getString(R.string.driving_notification_current_only_pattern, 50), text())
        // 119.6 m is shown as 120, so the distance is rounded, not truncated to 119.
        manager.update(snapshot(current = 50, next = 30, distance = 119.6))
        assertEquals(context.getString(R.string.driving_notification_current_and_upcoming_pattern, 50, 30, 120), text())
        // An unknown current limit with a change ahead gets its own pattern, using the default
        // distance of 120.0.
        manager.update(snapshot(current = null, next = 30))
        assertEquals(context.getString(R.string.driving_notification_unknown_current_and_upcoming_pattern, 30, 120), text())

        manager.showUnavailable()
        assertEquals(context.getString(R.string.driving_notification_unavailable), text())
        manager.cancel()
        // After cancel, the shadow holds no notification at all.
        assertEquals(0, posted.size())
    }
}
