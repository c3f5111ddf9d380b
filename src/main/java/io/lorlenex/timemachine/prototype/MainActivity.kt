/*
 * Hosts the Compose UI: it turns on edge-to-edge drawing, gets a view model built by its factory
 * from the application context, and redraws the themed content each time that model's state
 * changes.
 */
package io.lorlenex.timemachine.prototype

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

public class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val model: TimeMachineViewModel = viewModel(
                factory = TimeMachineViewModel.factory(applicationContext),
            )
            // collectAsState turns the model's state flow into Compose state, so each new value
            // recomposes the content with the latest snapshot.
            val state by model.state.collectAsState()
            TimeMachineTheme { TimeMachineContent(model, state) }
        }
    }
}
