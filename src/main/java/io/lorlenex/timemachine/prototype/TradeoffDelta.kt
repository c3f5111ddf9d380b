/*
 * Pairs points with visible points, an optional favorable flag and a meaning text.
 */
package io.lorlenex.timemachine.prototype

data class TradeoffDelta(val points: Double, val visiblePoints: Double, val favorable: Boolean?, val meaning: String)
