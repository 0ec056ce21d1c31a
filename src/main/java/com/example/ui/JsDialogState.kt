/*
 * Models a JavaScript dialog that is waiting on the user, where each variant keeps the WebView
 * result handle the page waits on.
 */
package com.example.ui

import android.webkit.JsPromptResult
import android.webkit.JsResult

sealed interface JsDialogState {
    val message: String

    data class Alert(
        override val message: String,
        val result: JsResult
    ) : JsDialogState

    data class Confirm(
        override val message: String,
        val result: JsResult
    ) : JsDialogState

    /**
     * Prompt also carries the page's default text, and its JsPromptResult can confirm with the
     * entered string.
     */
    data class Prompt(
        override val message: String,
        val defaultValue: String,
        val result: JsPromptResult
    ) : JsDialogState
}
