/*
 * Bar range, sample count, flat-bar count and a nullable mean percentage.
 */
package io.lorlenex.timemachine.prototype

data class ExposureReading(
    val firstBar: Int,
    val lastBar: Int,
    val samples: Int,
    val flatBars: Int,
    val meanPct: Double?,
)
