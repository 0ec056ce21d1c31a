/*
 * Holds one immutable snapshot of the browser screen's state.
 */
package com.example.ui

/**
 * The defaults describe the screen before the first load completes: loading at progress 0, splash
 * shown, and no error, sheet or pending dialog.
 */
data class EtfastUiState(
    val currentUrl: String = "https://shop.example",
    val pageTitle: String = "Demo Shop",
    val isLoading: Boolean = true,
    val isSwipeRefreshing: Boolean = false,
    val loadProgress: Int = 0,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val hasMainFrameError: Boolean = false,
    val errorDescription: String? = null,
    val showSplash: Boolean = true,
    val isImmersiveMode: Boolean = false,
    val isFindInPageVisible: Boolean = false,
    val findQuery: String = "",
    val findActiveOrdinal: Int = 0,
    val findTotalMatches: Int = 0,
    val activeSheet: ActiveBottomSheet = ActiveBottomSheet.NONE,
    val jsDialog: JsDialogState? = null
)
