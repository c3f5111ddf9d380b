/*
 * Immutable session state with its allocation, optional preview and comparison, and mission id
 * sets; validate throws on the first violated consistency rule.
 */
package io.lorlenex.timemachine.prototype

data class Session(
    val allocation: Allocation = Allocation(),
    val result: Preview? = null,
    val comparison: Comparison? = null,
    val exploredMissionIds: Set<String> = emptySet(),
    val completedMissionIds: Set<String> = emptySet(),
) {
    fun validate() {
        allocation.validate()
        // Explored ids are capped at three, each from MISSION_IDS, and completed ids must all be
        // explored.
        require(exploredMissionIds.size <= 3 && exploredMissionIds.all { it in MISSION_IDS })
        require(completedMissionIds.size <= 3 && completedMissionIds.all { it in exploredMissionIds })
        result?.matches(allocation)
        // A result past stage zero must belong to an explored mission.
        require(result == null || result.stage <= 0 || result.missionId in exploredMissionIds)
        comparison?.let {
            // A comparison requires a complete result with the same evidence as its original.
            require(result != null && result.complete && it.original.sameEvidence(result))
        }
    }
}
