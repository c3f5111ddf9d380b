/*
 * Renders the team-composition header inside a lazy list item: a back control beside the mission
 * label and heading, then a profile counter and a short caption.
 */
package io.lorlenex.timemachine.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.Composer(allocation: Allocation, state: TimeMachineState, model: TimeMachineViewModel, mission: Mission) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Keyed on model, so the same callback instance survives recomposition and is rebuilt only
        // when the view model changes.
        val onBack = remember(model) { BackToMissionsAction(model) }
        // Passes the inverse of state.busy, so this flag is false whenever the state is busy.
        ToolIcon("Choisir un autre épisode", Icons.Filled.ArrowBack, "tm_back", !state.busy, onBack)
        // Weight 1 gives the text column all of the row width left after the icon.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(mission.label, color = Teal, style = MaterialTheme.typography.labelLarge)
            Heading("Composer l'équipe")
        }
    }
    // Shows the current profile count against a fixed target of two, so one chosen profile reads
    // 1/2. The test tag lets UI tests find this text.
    Text("Deux profils  ·  ${allocation.profiles.size}/2", Modifier.padding(top = 12.dp).testTag("tm_profile_count"), style = MaterialTheme.typography.titleSmall)
    Text("Deux règles, pas deux prédictions.", color = Steel, style = MaterialTheme.typography.bodySmall)
}
