package com.example.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.ActiveBottomSheet
import com.example.ui.theme.EtfastEmerald

/**
 * One entry of the browser chrome. The bottom bar and the side rail list the same entries, so a
 * phone and a tablet offer the same actions.
 */
private class EtfastNavAction(
    @StringRes val label: Int,
    val icon: ImageVector,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val badgeCount: Int = 0
)

private fun etfastNavActions(
    activeSheet: ActiveBottomSheet,
    canGoBack: Boolean,
    canGoForward: Boolean,
    isLoading: Boolean,
    bookmarksCount: Int,
    downloadsCount: Int,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onHome: () -> Unit,
    onReload: () -> Unit,
    onBookmarksAndHistory: () -> Unit,
    onDownloads: () -> Unit
) = listOf(
    EtfastNavAction(R.string.nav_back, Icons.AutoMirrored.Filled.ArrowBack, onBack, enabled = canGoBack),
    EtfastNavAction(R.string.nav_forward, Icons.AutoMirrored.Filled.ArrowForward, onForward, enabled = canGoForward),
    EtfastNavAction(R.string.nav_home, Icons.Default.Home, onHome),
    // onReload stops the page while it loads, so the entry says what a tap will do.
    if (isLoading) EtfastNavAction(R.string.nav_stop, Icons.Default.Close, onReload)
    else EtfastNavAction(R.string.nav_reload, Icons.Default.Refresh, onReload),
    EtfastNavAction(
        R.string.nav_bookmarks, Icons.AutoMirrored.Filled.List, onBookmarksAndHistory,
        selected = activeSheet == ActiveBottomSheet.BOOKMARKS_AND_HISTORY, badgeCount = bookmarksCount
    ),
    EtfastNavAction(
        R.string.nav_downloads, Icons.Default.KeyboardArrowDown, onDownloads,
        selected = activeSheet == ActiveBottomSheet.DOWNLOADS, badgeCount = downloadsCount
    )
)

@Composable
private fun EtfastNavIcon(action: EtfastNavAction) {
    val label = stringResource(action.label)
    if (action.badgeCount > 0) {
        BadgedBox(badge = { Badge(containerColor = EtfastEmerald, contentColor = Color.White) { Text("${action.badgeCount}") } }) {
            Icon(action.icon, contentDescription = label)
        }
    } else {
        Icon(action.icon, contentDescription = label)
    }
}

/**
 * The less frequent actions stay behind one button, so the bar keeps room on a phone. Every item
 * closes the menu before it acts.
 */
@Composable
private fun EtfastMoreOptionsMenu(
    currentUrl: String,
    isCurrentUrlBookmarked: Boolean,
    isDesktopMode: Boolean,
    onToggleBookmark: () -> Unit,
    onFindInPage: () -> Unit,
    onShare: () -> Unit,
    onToggleDesktopMode: (Boolean) -> Unit,
    onToggleImmersiveMode: () -> Unit,
    onOpenInExternalBrowser: () -> Unit,
    onClearCacheAndReload: () -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.nav_more_options))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            val item: @Composable (Int, @Composable (() -> Unit)?, () -> Unit) -> Unit = { label, trailing, action ->
                DropdownMenuItem(
                    text = { Text(stringResource(label)) },
                    trailingIcon = trailing,
                    onClick = {
                        expanded = false
                        action()
                    }
                )
            }
            // The address heads the menu so the page that the actions apply to is clear.
            DropdownMenuItem(
                text = { Text(currentUrl, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                onClick = {},
                enabled = false
            )
            item(if (isCurrentUrlBookmarked) R.string.nav_bookmark_remove else R.string.nav_bookmark_add, null, onToggleBookmark)
            item(R.string.nav_find_in_page, null, onFindInPage)
            item(R.string.nav_share, null, onShare)
            item(R.string.nav_desktop_mode, { Checkbox(checked = isDesktopMode, onCheckedChange = null) }) {
                onToggleDesktopMode(!isDesktopMode)
            }
            item(R.string.nav_immersive_mode, null, onToggleImmersiveMode)
            item(R.string.nav_open_browser, null, onOpenInExternalBrowser)
            item(R.string.nav_clear_session, null, onClearCacheAndReload)
        }
    }
}

@Composable
fun EtfastBottomNavigationBar(
    currentUrl: String,
    activeSheet: ActiveBottomSheet,
    canGoBack: Boolean,
    canGoForward: Boolean,
    isLoading: Boolean,
    isCurrentUrlBookmarked: Boolean,
    bookmarksCount: Int,
    downloadsCount: Int,
    isDesktopMode: Boolean,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onHome: () -> Unit,
    onReload: () -> Unit,
    onBookmarksAndHistory: () -> Unit,
    onToggleBookmark: () -> Unit,
    onDownloads: () -> Unit,
    onFindInPage: () -> Unit,
    onShare: () -> Unit,
    onToggleDesktopMode: (Boolean) -> Unit,
    onToggleImmersiveMode: () -> Unit,
    onOpenInExternalBrowser: () -> Unit,
    onClearCacheAndReload: () -> Unit,
    modifier: Modifier = Modifier
) {
    val actions = etfastNavActions(
        activeSheet, canGoBack, canGoForward, isLoading, bookmarksCount, downloadsCount,
        onBack, onForward, onHome, onReload, onBookmarksAndHistory, onDownloads
    )
    NavigationBar(modifier = modifier.testTag("etfast_bottom_bar")) {
        actions.forEach { action ->
            // Icons only: seven labelled entries would not fit a phone's width.
            NavigationBarItem(
                selected = action.selected,
                onClick = action.onClick,
                enabled = action.enabled,
                icon = { EtfastNavIcon(action) },
                colors = NavigationBarItemDefaults.colors(indicatorColor = EtfastEmerald.copy(alpha = 0.25f))
            )
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            EtfastMoreOptionsMenu(
                currentUrl, isCurrentUrlBookmarked, isDesktopMode, onToggleBookmark, onFindInPage, onShare,
                onToggleDesktopMode, onToggleImmersiveMode, onOpenInExternalBrowser, onClearCacheAndReload
            )
        }
    }
}

@Composable
fun EtfastSideNavigationRail(
    currentUrl: String,
    activeSheet: ActiveBottomSheet,
    canGoBack: Boolean,
    canGoForward: Boolean,
    isLoading: Boolean,
    isCurrentUrlBookmarked: Boolean,
    bookmarksCount: Int,
    downloadsCount: Int,
    isDesktopMode: Boolean,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onHome: () -> Unit,
    onReload: () -> Unit,
    onBookmarksAndHistory: () -> Unit,
    onToggleBookmark: () -> Unit,
    onDownloads: () -> Unit,
    onFindInPage: () -> Unit,
    onShare: () -> Unit,
    onToggleDesktopMode: (Boolean) -> Unit,
    onToggleImmersiveMode: () -> Unit,
    onOpenInExternalBrowser: () -> Unit,
    onClearCacheAndReload: () -> Unit,
    modifier: Modifier = Modifier
) {
    val actions = etfastNavActions(
        activeSheet, canGoBack, canGoForward, isLoading, bookmarksCount, downloadsCount,
        onBack, onForward, onHome, onReload, onBookmarksAndHistory, onDownloads
    )
    NavigationRail(modifier = modifier.testTag("etfast_side_rail")) {
        actions.forEach { action ->
            NavigationRailItem(
                selected = action.selected,
                onClick = action.onClick,
                enabled = action.enabled,
                icon = { EtfastNavIcon(action) },
                colors = NavigationRailItemDefaults.colors(indicatorColor = EtfastEmerald.copy(alpha = 0.25f))
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        EtfastMoreOptionsMenu(
            currentUrl, isCurrentUrlBookmarked, isDesktopMode, onToggleBookmark, onFindInPage, onShare,
            onToggleDesktopMode, onToggleImmersiveMode, onOpenInExternalBrowser, onClearCacheAndReload
        )
    }
}
