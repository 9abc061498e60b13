/*
 * Each sensitivity level pairs a storage key and a display title with a motion threshold, which
 * rises from 0.035 at HIGH to 0.100 at LOW.
 */
package com.torvira.android.models

enum class DetectionSensitivity(
    val storageKey: String,
    val title: String,
    val threshold: Float
) {
    HIGH("high", "High · outdoors", 0.035f),
    MEDIUM_HIGH("mediumHigh", "Medium-high · outdoors", 0.050f),
    BALANCED("balanced", "Balanced", 0.065f),
    LOW("low", "Low · busy background", 0.100f);

    companion object {
        /**
         * A null or unknown key matches no entry and yields null.
         */
        fun fromKey(key: String?): DetectionSensitivity? = entries.firstOrNull { it.storageKey == key }
    }
}
