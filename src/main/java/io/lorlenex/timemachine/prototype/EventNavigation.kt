/*
 * Two nullable Int fields, previous and next; either may be null.
 */
package io.lorlenex.timemachine.prototype

data class EventNavigation(
    val previous: Int?,
    val next: Int?,
)
