/*
 * Five-string identity record with a source comparison.
 */
package io.lorlenex.timemachine.prototype

data class Identity(
    val engine: String,
    val adapter: String,
    val dataset: String,
    val request: String,
    val receipt: String,
) {
    /**
     * Matches engine, adapter and dataset only; request and receipt are ignored.
     */
    fun sameSource(other: Identity): Boolean {
        return engine == other.engine && adapter == other.adapter && dataset == other.dataset
    }
}
