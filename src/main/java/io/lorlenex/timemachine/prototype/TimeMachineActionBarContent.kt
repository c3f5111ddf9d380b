/*
 * Builds the bottom action bar of the time machine screen from a state snapshot, a view model and
 * an optional preview. Invoking the instance draws a divider and then one action, picked by
 * priority: a cancellable calculation comes first, then a missing preview shows the lock-and-start
 * step, and otherwise the reveal step for the preview's stage. Each action object is remembered
 * per model, so recomposition reuses the same instance.
 */
package io.lorlenex.timemachine.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class TimeMachineActionBarContent(
    private val state: TimeMachineState,
    private val model: TimeMachineViewModel,
    private val preview: Preview?,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().testTag("tm_action_bar")) {
            HorizontalDivider()
            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // This is checked first, so a cancellable calculation hides both the start and
                // reveal actions even when a preview exists.
                if (state.canCancel) {
                    val onCancelCalculation = remember(model) { CancelAction(model) }
                    Action(
                        "Annuler le calcul",
                        Icons.Filled.Close,
                        "tm_cancel",
                        true,
                        onCancelCalculation,
                    )
                } else if (preview == null) {
                    // Profiles are counted against a fixed total of two; for example, one profile
                    // with cashPct 20 reads "1/2 profils · cash 20 %".
                    Text("${state.session.allocation.profiles.size}/2 profils · cash ${state.session.allocation.cashPct} %", style = MaterialTheme.typography.labelSmall)
                    val onLockAndStart = remember(model) { StartMissionAction(model) }
                    // The fourth argument is true only when the allocation is ready and the state
                    // is not busy.
                    Action(
                        "Verrouiller et commencer",
                        Icons.Filled.Lock,
                        "tm_lock_start",
                        state.session.allocation.ready && !state.busy,
                        onLockAndStart,
                    )
                } else {
                    val onRevealStage = remember(model) { RevealAction(model) }
                    // The label numbers the chapter at stage + 2 and the tag uses stage + 1: stage
                    // 0 gives "Révéler le chapitre 2" with tag "tm_reveal_1", and stage 2 gives
                    // "Révéler le bilan" with tag "tm_reveal_3".
                    Action(
                        if (preview.stage == 2) "Révéler le bilan" else "Révéler le chapitre ${preview.stage + 2}",
                        Icons.Filled.PlayArrow,
                        "tm_reveal_${preview.stage + 1}",
                        !state.busy,
                        onRevealStage,
                    )
                }
            }
        }
    }
}
