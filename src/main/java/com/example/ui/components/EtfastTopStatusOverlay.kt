package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.example.R
import com.example.ui.theme.EtfastEmerald
import kotlinx.coroutines.delay

@Composable
fun EtfastTopStatusOverlay(
    isLoading: Boolean,
    loadProgress: Int,
    isOnline: Boolean,
    isFindInPageVisible: Boolean,
    findQuery: String,
    findActiveOrdinal: Int,
    findTotalMatches: Int,
    onFindQueryChange: (String) -> Unit,
    onFindNext: () -> Unit,
    onFindPrevious: () -> Unit,
    onCloseFindInPage: () -> Unit,
    onIndicatorReload: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The restored notice belongs to an outage seen here, so it is not shown at first launch.
    var wasOffline by remember { mutableStateOf(false) }
    var showRestored by remember { mutableStateOf(false) }
    LaunchedEffect(isOnline) {
        if (!isOnline) {
            wasOffline = true
            showRestored = false
        } else if (wasOffline) {
            wasOffline = false
            showRestored = true
            delay(2500L)
            showRestored = false
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        if (isLoading) {
            LinearProgressIndicator(
                progress = { loadProgress.coerceIn(0, 100) / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .testTag("page_progress"),
                color = EtfastEmerald
            )
        }

        if (!isOnline) {
            // Tapping the badge retries at once instead of waiting for the network callback.
            Surface(
                onClick = onIndicatorReload,
                color = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                modifier = Modifier.fillMaxWidth().testTag("offline_badge")
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text(stringResource(R.string.offline_title), style = MaterialTheme.typography.labelLarge)
                    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            }
        }

        AnimatedVisibility(visible = showRestored) {
            Surface(color = EtfastEmerald, contentColor = Color.White, modifier = Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.network_restored_banner),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }

        if (isFindInPageVisible) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = findQuery,
                    onValueChange = onFindQueryChange,
                    placeholder = { Text(stringResource(R.string.find_in_page_hint)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f).testTag("find_in_page_field")
                )
                Text(
                    "$findActiveOrdinal/$findTotalMatches",
                    modifier = Modifier.padding(horizontal = 8.dp).testTag("find_in_page_count"),
                    style = MaterialTheme.typography.labelLarge
                )
                IconButton(onClick = onFindPrevious) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = stringResource(R.string.find_previous))
                }
                IconButton(onClick = onFindNext) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = stringResource(R.string.find_next))
                }
                IconButton(onClick = onCloseFindInPage) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.find_close))
                }
            }
        }
    }
}

/**
 * The only control left in immersive mode, so it stays readable over any page.
 */
@Composable
fun ExitImmersiveFloatingPill(
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    ExtendedFloatingActionButton(
        onClick = onExit,
        modifier = modifier.testTag("exit_immersive_pill"),
        containerColor = EtfastEmerald,
        contentColor = Color.White,
        icon = { Icon(Icons.Default.Close, contentDescription = null) },
        text = { Text(stringResource(R.string.nav_exit_immersive)) }
    )
}
