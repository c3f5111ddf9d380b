/*
 * Adapts the view model's startMission call into a no-argument callback object.
 */
package io.lorlenex.timemachine.prototype

internal class StartMissionAction(private val viewModel: TimeMachineViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startMission()
    }
}
