package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.ui.JsDialogState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows the page's alert, confirm or prompt. The page's script waits for its JsResult, so every
 * way out answers it, and only once: a second answer to the same result is ignored.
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

    AlertDialog(
        // An alert has nothing to refuse, so leaving it counts as OK.
        onDismissRequest = { answer(dialog is JsDialogState.Alert) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(dialog.message)
                if (dialog is JsDialogState.Prompt) {
                    OutlinedTextField(
                        value = promptText,
                        onValueChange = { promptText = it },
                        singleLine = true,
                        modifier = Modifier.testTag("js_prompt_field")
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { answer(true) }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = if (dialog is JsDialogState.Alert) null else {
            { TextButton(onClick = { answer(false) }) { Text(stringResource(android.R.string.cancel)) } }
        }
    )
}
