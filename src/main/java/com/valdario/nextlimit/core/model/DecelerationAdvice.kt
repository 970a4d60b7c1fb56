package com.valdario.nextlimit.core.model

/**
 * Driver guidance about when to ease off before a lower speed limit.
 */
public sealed interface DecelerationAdvice {
    /** Ease off now. */
    public data object ReleaseNow : DecelerationAdvice

    /**
     * Release later. [distanceMeters] is how far from now to wait before easing off.
     * [seconds] is an optional informational ETA.
     */
    public data class ReleaseIn(val distanceMeters: Double, val seconds: Long?) : DecelerationAdvice {
        init {
            // Rejects NaN, infinities and negative distances; zero is allowed.
            require(distanceMeters.isFinite() && distanceMeters >= 0.0)
            // A null ETA means no time estimate; a known one cannot be negative.
            require(seconds == null || seconds >= 0L)
        }
    }

    /** Even lifting off now cannot comply in the remaining distance. */
    public data object InsufficientDistance : DecelerationAdvice

    /** No deceleration is needed. */
    public data object NotNeeded : DecelerationAdvice

    /** Inputs are too sparse / stale to give trustworthy guidance. */
    public data object Unknown : DecelerationAdvice
}
