/*
 * Small shared Material 3 controls used by the screens. Each clickable one puts its tag on the
 * clickable node itself, so tests can find it and trigger its click by tag. Action is a full-width
 * button with a leading icon. ToolIcon is an icon-only button whose description is the only label
 * given to accessibility services.
 */
package io.lorlenex.timemachine.prototype

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun Action(label: String, icon: ImageVector, tag: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().testTag(tag), enabled = enabled) {
        // The icon has no content description because the label text next to it already names the
        // action.
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

@Composable
internal fun ToolIcon(description: String, icon: ImageVector, tag: String, enabled: Boolean, onClick: () -> Unit) {
    IconButton(onClick, Modifier.testTag(tag), enabled = enabled) {
        Icon(icon, contentDescription = description)
    }
}

@Composable
internal fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall)
}
