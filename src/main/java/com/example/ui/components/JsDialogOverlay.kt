package com.example.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.ui.JsDialogState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows the page's alert, confirm or prompt over the screen. The page's script waits for its
 * JsResult, so every way out answers it, and only once: a second answer to the same result is
 * ignored.
 */
@Composable
fun JsDialogOverlay(
    dialog: JsDialogState?,
    onDismiss: () -> Unit
) {
    if (dialog == null) return

    var promptText by remember(dialog) { mutableStateOf((dialog as? JsDialogState.Prompt)?.defaultValue.orEmpty()) }
    val answered = remember(dialog) { AtomicBoolean(false) }
    val answer: (Boolean) -> Unit = { confirm ->
        if (answered.compareAndSet(false, true)) {
            when (dialog) {
                is JsDialogState.Alert -> if (confirm) dialog.result.confirm() else dialog.result.cancel()
                is JsDialogState.Confirm -> if (confirm) dialog.result.confirm() else dialog.result.cancel()
                is JsDialogState.Prompt -> if (confirm) dialog.result.confirm(promptText) else dialog.result.cancel()
            }
            onDismiss()
        }
    }
    // An alert has nothing to refuse, so leaving it by back or outside counts as OK.
    val leave = { answer(dialog is JsDialogState.Alert) }
    BackHandler(onBack = leave)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = leave)
            .testTag("js_dialog_scrim"),
        contentAlignment = Alignment.Center
    ) {
        // The card takes its own taps, so only the scrim around it dismisses.
        Surface(
            shape = RoundedCornerShape(24.dp),
            tonalElevation = 6.dp,
            modifier = Modifier
                .padding(32.dp)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
        ) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(dialog.message, style = MaterialTheme.typography.bodyLarge)
                if (dialog is JsDialogState.Prompt) {
                    OutlinedTextField(
                        value = promptText,
                        onValueChange = { promptText = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("js_prompt_field")
                    )
                }
                Row(modifier = Modifier.align(Alignment.End)) {
                    if (dialog !is JsDialogState.Alert) {
                        TextButton(onClick = { answer(false) }) { Text(stringResource(android.R.string.cancel)) }
                    }
                    TextButton(onClick = { answer(true) }) { Text(stringResource(android.R.string.ok)) }
                }
            }
        }
    }
}
