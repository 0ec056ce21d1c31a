package com.example.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each collected message as a short Snackbar using the provided SnackbarHostState.
 */
internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so collected messages appear one
     * after another, never overlapping.
     */
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value, duration = SnackbarDuration.Short)
    }
}
