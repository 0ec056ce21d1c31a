package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.EtfastEmerald

/**
 * Covers the page when its main frame failed. The wording tells an offline device from a site
 * that failed, since the user's next step differs.
 */
@Composable
fun EtfastOfflineErrorView(
    isOnline: Boolean,
    currentUrl: String,
    errorDescription: String?,
    onRetry: () -> Unit,
    onLoadCached: () -> Unit,
    onGoHome: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The opaque background and the scroll keep taps and drags from reaching the failed page below.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .testTag("offline_error_view"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Image(
            painter = painterResource(R.drawable.img_offline_illustration_1794043507845),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        Text(
            stringResource(if (isOnline) R.string.error_page_title else R.string.offline_title),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center
        )
        Text(
            stringResource(if (isOnline) R.string.error_page_message else R.string.offline_message),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        if (!errorDescription.isNullOrBlank()) {
            Text(errorDescription, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        if (currentUrl.isNotBlank()) {
            Text(currentUrl, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = EtfastEmerald, contentColor = Color.White)) {
            Text(stringResource(R.string.action_retry))
        }
        OutlinedButton(onClick = onLoadCached) {
            Text(stringResource(R.string.action_load_cached))
        }
        TextButton(onClick = onGoHome) {
            Text(stringResource(R.string.action_go_home))
        }
    }
}
