/*
 * Holds the browser screen's state as one immutable EtfastUiState behind a StateFlow. Each change
 * is a copy made inside update, so concurrent callbacks don't overwrite each other's fields. Page
 * callbacks (started, progress, finished, error) drive the loading, splash, navigation and error
 * flags. Saved bookmarks, history, downloads and desktop mode come from the repository as
 * StateFlows. One-shot user messages go out through a buffered SharedFlow, and the network monitor
 * is unregistered when the ViewModel is cleared.
 */
package com.example.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.BookmarkItem
import com.example.data.DownloadRecord
import com.example.data.EtfastPreferencesRepository
import com.example.data.HistoryItem
import com.example.data.NetworkMonitor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EtfastViewModel(application: Application) : AndroidViewModel(application) {

    val networkMonitor = NetworkMonitor(application)
    val preferencesRepository = EtfastPreferencesRepository(application)

    private val _uiState = MutableStateFlow(EtfastUiState())
    val uiState: StateFlow<EtfastUiState> = _uiState.asStateFlow()

    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline()

    /**
     * WhileSubscribed(5000) keeps the repository flow running for 5 seconds after the last
     * collector leaves, so a brief configuration change doesn't restart it. Until the first
     * emission arrives, value is the empty list.
     */
    val bookmarks: StateFlow<List<BookmarkItem>> = preferencesRepository.bookmarksFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val history: StateFlow<List<HistoryItem>> = preferencesRepository.historyFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val downloads: StateFlow<List<DownloadRecord>> = preferencesRepository.downloadsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val isDesktopMode: StateFlow<Boolean> = preferencesRepository.isDesktopModeFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * There is no replay, so a message emitted while nothing is collecting is lost. With a
     * collector present, up to 4 messages can wait in the buffer. Beyond that, tryEmit returns
     * false and the message is dropped without suspending.
     */
    private val _snackbarEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val snackbarEvents: SharedFlow<String> = _snackbarEvents.asSharedFlow()

    init {
        // Hide the splash screen after a fixed delay, even if the page is still loading
        viewModelScope.launch {
            // The splash can also be cleared sooner, by progress reaching 65, by page finish, or
            // by a main-frame error.
            delay(2200L)
            _uiState.update { it.copy(showSplash = false) }
        }
    }

    /**
     * A blank URL keeps the previous one. Clearing the error flags here gives each new load a
     * clean state, so an earlier failure doesn't suppress history recording in onPageFinished.
     */
    fun onPageStarted(url: String, canGoBack: Boolean, canGoForward: Boolean) {
        _uiState.update {
            it.copy(
                currentUrl = if (url.isNotBlank()) url else it.currentUrl,
                isLoading = true,
                canGoBack = canGoBack,
                canGoForward = canGoForward,
                hasMainFrameError = false,
                errorDescription = null
            )
        }
    }

    fun onProgressChanged(progress: Int, canGoBack: Boolean, canGoForward: Boolean) {
        // For example, progress 95 keeps isLoading true, stops the swipe spinner and hides the
        // splash. Progress 50 leaves both the splash and the spinner unchanged.
        val stillLoading = progress < 100
        val stopSwipe = progress >= 90
        _uiState.update {
            it.copy(
                loadProgress = progress,
                isLoading = stillLoading,
                showSplash = if (progress >= 65) false else it.showSplash,
                isSwipeRefreshing = if (stopSwipe) false else it.isSwipeRefreshing,
                canGoBack = canGoBack,
                canGoForward = canGoForward
            )
        }
    }

    fun onPageFinished(url: String, title: String?, canGoBack: Boolean, canGoForward: Boolean) {
        // A title is replaced by "Demo Shop" if it is blank, starts with "http" (a URL shown as a
        // title) or contains about:blank.
        val cleanTitle = title?.takeIf { it.isNotBlank() && !it.startsWith("http") && !it.contains("about:blank") } ?: "Demo Shop"
        _uiState.update {
            it.copy(
                isLoading = false,
                isSwipeRefreshing = false,
                loadProgress = 100,
                showSplash = false,
                currentUrl = if (url.isNotBlank()) url else it.currentUrl,
                pageTitle = cleanTitle,
                canGoBack = canGoBack,
                canGoForward = canGoForward
            )
        }
        // This reads the state after the update above. An error flagged earlier in the same load
        // still blocks recording, because this method doesn't reset it. The "http" prefix admits
        // both http and https and skips schemes such as about: or data:.
        if (!_uiState.value.hasMainFrameError && url.startsWith("http")) {
            viewModelScope.launch {
                preferencesRepository.recordHistory(cleanTitle, url)
            }
        }
    }

    fun onReceivedTitle(title: String?) {
        // Null, blank and about:blank titles are ignored, so a good title already set is kept.
        if (!title.isNullOrBlank() && !title.contains("about:blank")) {
            _uiState.update { it.copy(pageTitle = title) }
        }
    }

    fun onMainFrameError(description: String?) {
        _uiState.update {
            it.copy(
                hasMainFrameError = true,
                isLoading = false,
                isSwipeRefreshing = false,
                errorDescription = description,
                showSplash = false
            )
        }
    }

    /**
     * Setting progress to 10 makes the progress indicator show at once, before the page reports
     * any progress.
     */
    fun onSwipeRefreshTriggered() {
        networkMonitor.refreshConnectivity()
        _uiState.update { it.copy(isSwipeRefreshing = true, isLoading = true, loadProgress = 10, hasMainFrameError = false, errorDescription = null) }
    }

    /**
     * Unlike a swipe refresh, this keeps the swipe spinner off and shows only the progress
     * indicator.
     */
    fun clearErrorForRetry() {
        networkMonitor.refreshConnectivity()
        _uiState.update {
            it.copy(
                hasMainFrameError = false,
                errorDescription = null,
                isLoading = true,
                isSwipeRefreshing = false,
                loadProgress = 10
            )
        }
    }

    fun updateNavigationAvailability(canGoBack: Boolean, canGoForward: Boolean, currentUrl: String?) {
        _uiState.update {
            it.copy(
                canGoBack = canGoBack,
                canGoForward = canGoForward,
                currentUrl = if (currentUrl.isNullOrBlank()) it.currentUrl else currentUrl
            )
        }
    }

    fun toggleBookmarkCurrentPage() {
        // wasBookmarked is read before the toggle runs, so the message describes the action taken.
        // Checking afterwards would depend on when the bookmarks flow updates.
        val current = _uiState.value
        val wasBookmarked = isUrlBookmarked(current.currentUrl)
        viewModelScope.launch {
            preferencesRepository.toggleBookmark(current.pageTitle, current.currentUrl)
            _snackbarEvents.tryEmit(if (wasBookmarked) "Removed from Saved Pages" else "Saved to Demo Shop Bookmarks")
        }
    }

    fun removeBookmark(url: String) {
        viewModelScope.launch {
            preferencesRepository.removeBookmark(url)
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            preferencesRepository.clearHistory()
            _snackbarEvents.tryEmit("Navigation history cleared")
        }
    }

    fun recordDownload(record: DownloadRecord, message: String) {
        viewModelScope.launch {
            preferencesRepository.addDownloadRecord(record)
            _snackbarEvents.tryEmit(message)
        }
    }

    fun postMessage(message: String) {
        _snackbarEvents.tryEmit(message)
    }

    fun toggleDesktopMode(enabled: Boolean) {
        viewModelScope.launch {
            preferencesRepository.setDesktopMode(enabled)
        }
    }

    fun setImmersiveMode(enabled: Boolean) {
        _uiState.update { it.copy(isImmersiveMode = enabled) }
    }

    fun setFindInPageVisible(visible: Boolean) {
        _uiState.update { 
            it.copy(
                isFindInPageVisible = visible,
                findQuery = if (visible) it.findQuery else "",
                findActiveOrdinal = 0,
                findTotalMatches = 0
            )
        }
    }

    fun updateFindQuery(query: String) {
        _uiState.update { it.copy(findQuery = query) }
    }

    fun updateFindMatches(activeOrdinal: Int, totalMatches: Int) {
        _uiState.update {
            it.copy(
                findActiveOrdinal = if (totalMatches > 0) activeOrdinal + 1 else 0,
                findTotalMatches = totalMatches
            )
        }
    }

    fun setActiveSheet(sheet: ActiveBottomSheet) {
        _uiState.update { it.copy(activeSheet = sheet) }
    }

    fun showJsDialog(dialog: JsDialogState) {
        _uiState.update { it.copy(jsDialog = dialog) }
    }

    fun dismissJsDialog() {
        _uiState.update { it.copy(jsDialog = null) }
    }

    fun isUrlBookmarked(url: String): Boolean {
        val cleanUrl = url.trim().removeSuffix("/")
        return bookmarks.value.any { 
            it.url.trim().removeSuffix("/").equals(cleanUrl, ignoreCase = true) 
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the monitor's connectivity listening when the ViewModel goes away. Flows
        // started in viewModelScope are cancelled with the scope.
        networkMonitor.unregister()
    }
}
