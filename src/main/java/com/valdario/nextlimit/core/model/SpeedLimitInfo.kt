/*
 * Pairs an optional speed limit with its source and confidence. Construction fails whenever a
 * missing value and an UNKNOWN source do not go together.
 */
package com.valdario.nextlimit.core.model

data class SpeedLimitInfo(
    val value: SpeedLimit?,
    val source: SpeedLimitSource,
    val confidence: ProviderConfidence
) {
    init {
        if (value == null) {
            require(source == SpeedLimitSource.UNKNOWN) {
                "an absent speed limit must have an unknown source"
            }
        } else {
            require(source != SpeedLimitSource.UNKNOWN) {
                "a known speed limit must have a known source"
            }
        }
    }

    /**
     * Null exactly when value is null.
     */
    val unit: SpeedUnit?
        get() = value?.unit

    companion object {
        /**
         * Passes init because a null value has an UNKNOWN source. NONE confidence is chosen here,
         * not required by init.
         */
        val UNKNOWN = SpeedLimitInfo(
            value = null,
            source = SpeedLimitSource.UNKNOWN,
            confidence = ProviderConfidence.NONE
        )
    }
}
