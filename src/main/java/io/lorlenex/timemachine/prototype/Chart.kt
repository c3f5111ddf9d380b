/*
 * Holds the series for close, equity, benchmark, cash units and exposure, plus contribution series
 * keyed by name.
 */
package io.lorlenex.timemachine.prototype

data class Chart(
    val close: List<Double>,
    val equity: List<Double>,
    val benchmark: List<Double>,
    val cashUnits: List<Double>,
    val exposurePct: List<Double>,
    val contributions: Map<String, List<Double>>,
)
