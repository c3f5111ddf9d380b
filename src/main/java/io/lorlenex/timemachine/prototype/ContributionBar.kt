/*
 * Holds the start and end values of one bar as floats.
 */
package io.lorlenex.timemachine.prototype

data class ContributionBar(val start: Float, val end: Float)
