/*
 * Hosts one Android WebView inside a Compose screen and wires it to the view model's state flows
 * and the surrounding browser controls. The WebView is remembered under a saveable recreation key.
 * EtfastWebViewHelper configures it with callbacks that pass file chooser requests, full-screen
 * custom views and crash recovery back into local state, and then it loads either the deep link or
 * the fixed home address. Effects react to deep link, desktop mode and connectivity changes,
 * collect one-off snackbar messages, and forward lifecycle pause and resume to the WebView. Back
 * presses unwind the full-screen view, the find panel, immersive mode and then page history, in
 * that order. Screens 600dp or wider get a side rail and narrower ones an animated bottom bar,
 * with the error view, full-screen view, splash, sheets and dialogs stacked above the page.
 */
package com.example.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.components.BookmarksAndHistorySheet
import com.example.ui.components.DownloadsSheet
import com.example.ui.components.EtfastBottomNavigationBar
import com.example.ui.components.EtfastOfflineErrorView
import com.example.ui.components.EtfastSideNavigationRail
import com.example.ui.components.EtfastSplashScreen
import com.example.ui.components.EtfastSwipeRefreshBox
import com.example.ui.components.EtfastTopStatusOverlay
import com.example.ui.components.ExitImmersiveFloatingPill
import com.example.ui.components.JsDialogOverlay
import com.example.webview.EtfastWebViewHelper

/**
 * Builds the whole browser screen. A non-blank initialDeepLinkUrl is normalized and loaded in
 * place of the home address, both when the WebView is created and whenever the parameter later
 * changes.
 */
@Composable
fun EtfastMainScreen(
    viewModel: EtfastViewModel,
    initialDeepLinkUrl: String? = null
) {
    // The composition context builds the WebView and starts every external activity below,
    // including the share chooser, the downloads app and the external browser.
    val context = LocalContext.current
    // The lifecycle owner is one of the DisposableEffect keys, so a new owner re-registers the
    // pause/resume observer.
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // ViewModel state streams
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // These flows are collected with the lifecycle, so they stop updating while the screen is
    // below STARTED and resume afterwards.
    val isOnline by viewModel.isOnline.collectAsStateWithLifecycle()
    val bookmarks by viewModel.bookmarks.collectAsStateWithLifecycle()
    val history by viewModel.history.collectAsStateWithLifecycle()
    val downloads by viewModel.downloads.collectAsStateWithLifecycle()
    val isDesktopMode by viewModel.isDesktopMode.collectAsStateWithLifecycle()
    
    // Scaffolding snackbar host
    val snackbarHostState = remember { SnackbarHostState() }
    
    // Intent and state variables for Web Chrome
    var fileUploadCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // A non-null value means a page asked for full-screen content. While it is set, the overlay
    // below is drawn, swipe refresh is disabled and back presses go first to closing it.
    var customFullScreenView by remember { mutableStateOf<View?>(null) }
    // Kept alongside the view so that leaving full screen can call onCustomViewHidden and hand
    // control back to the WebView.
    var customViewCallback by remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    
    // Bumping this key makes the remembered WebView be recreated (used by the recovery callback)
    var webViewRecreationKey by rememberSaveable { mutableIntStateOf(0) }

    // File chooser launcher for WebView uploads
    val fileChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileUploadCallback
        // The pending callback is taken and cleared before it is answered, so the same callback is
        // never answered twice, even if another result or chooser request follows.
        fileUploadCallback = null
        // No pending callback means the request was already answered, for example by the failure
        // path in onShowFileChooser, so there is nothing to deliver.
        if (callback == null) return@rememberLauncherForActivityResult
        
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            val clipData = intent?.clipData
            // A multi-select result arrives in clipData, so that source is checked first. For
            // example, picking three images gives itemCount 3 and an array of three URIs. A single
            // pick is taken from intent.data, and parseResult is used only when neither is
            // present.
            val uris: Array<Uri>? = if (clipData != null && clipData.itemCount > 0) {
                Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
            } else if (intent?.data != null) {
                arrayOf(intent.data!!)
            } else {
                // parseResult can return null, and the null is passed on unchanged just like a
                // cancelled pick.
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, intent)
            }
            callback.onReceiveValue(uris)
        } else {
            // Any result other than RESULT_OK, including backing out of the picker, answers null.
            // The page's file input is then released and a later request can open the chooser
            // again.
            callback.onReceiveValue(null)
        }
    }

    // Create the native WebView instance, recreated whenever the recreation key changes
    val webView = remember(webViewRecreationKey) {
        // The WebView is built from the composition context inside remember keyed on
        // webViewRecreationKey. Incrementing that key in onCrashRecovery therefore produces a
        // brand-new instance, and key(webView) further down swaps it onto the screen and releases
        // the old one.
        WebView(context).apply {
            EtfastWebViewHelper.configureWebView(
                webView = this,
                viewModel = viewModel,
                onShowFileChooser = { callback, fileChooserParams ->
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = callback
                    
                    try {
                        // MODE_OPEN_MULTIPLE maps to EXTRA_ALLOW_MULTIPLE. Blank accept entries
                        // are dropped, so a list holding only empty strings ends up empty and
                        // falls through to the wildcard type.
                        val isMultiSelect = fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                        val acceptTypes = fileChooserParams?.acceptTypes?.filter { it.isNotBlank() }?.toTypedArray()
                        
                        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            // Exactly one accept type becomes the intent type directly. Zero or
                            // several use the wildcard, and several are also passed as
                            // EXTRA_MIME_TYPES. For example, image/png plus application/pdf gives
                            // the wildcard type with both entries in the extra.
                            if (acceptTypes != null && acceptTypes.size == 1) {
                                type = acceptTypes[0]
                            } else {
                                type = "*/*"
                            }
                            if (acceptTypes != null && acceptTypes.size > 1) {
                                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
                            }
                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiSelect)
                        }

                        // The page-supplied chooser title wins when present, and otherwise the
                        // fixed prompt is shown.
                        val chooserIntent = Intent.createChooser(intent, fileChooserParams?.title ?: "Select file to upload to Nexora")
                        fileChooserLauncher.launch(chooserIntent)
                        // Returning true tells the WebView that the request was taken over and the
                        // callback will be answered later by the launcher result.
                        true
                    } catch (e: Exception) {
                        // If building or launching the chooser throws, the pending callback is
                        // answered with null and cleared, and false is returned, so the page is
                        // not left waiting on an upload that never opened.
                        fileUploadCallback?.onReceiveValue(null)
                        fileUploadCallback = null
                        false
                    }
                },
                onShowCustomView = { view, callback ->
                    customFullScreenView = view
                    customViewCallback = callback
                },
                onCrashRecovery = {
                    webViewRecreationKey++
                }
            )
            
            // Load initial target
            val initialTargetUrl = if (!initialDeepLinkUrl.isNullOrBlank()) {
                // Normalization may reject the deep link by returning null, and in that case the
                // home address is loaded instead.
                EtfastWebViewHelper.normalizeEtfastUrl(initialDeepLinkUrl) ?: "https://nexora.example"
            } else {
                "https://nexora.example"
            }
            // This runs only when the instance is created. A WebView recreated after a crash
            // therefore opens the deep link or the home address again, not the page that was
            // showing.
            loadUrl(initialTargetUrl)
        }
    }

    // React to Deep Link URL changes dynamically
    LaunchedEffect(initialDeepLinkUrl) {
        // The effect also runs on first composition. A null or blank deep link leaves the current
        // page untouched, and the URL comparison skips a load when the WebView already reports the
        // same normalized address.
        if (!initialDeepLinkUrl.isNullOrBlank()) {
            val normalized = EtfastWebViewHelper.normalizeEtfastUrl(initialDeepLinkUrl) ?: "https://nexora.example"
            if (webView.url != normalized) {
                webView.loadUrl(normalized)
            }
        }
    }

    // Apply Desktop View Mode preference dynamically
    LaunchedEffect(isDesktopMode) {
        // Runs on first composition and again on every change of the desktop flag, so the
        // preference is applied before the user interacts and whenever it is toggled.
        EtfastWebViewHelper.applyDesktopMode(webView, isDesktopMode)
    }

    // Reload automatically once connectivity returns after a main-frame error
    LaunchedEffect(isOnline) {
        // The retry fires only on a change of isOnline where the device is now online and the last
        // main-frame load failed. Forcing LOAD_DEFAULT makes the reload go to the network rather
        // than a cached copy chosen while offline.
        if (isOnline && uiState.hasMainFrameError) {
            viewModel.clearErrorForRetry()
            webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            webView.reload()
        }
    }

    // Listen to one-off Snackbar messages
    LaunchedEffect(Unit) {
        // The collection lasts as long as this composable stays in composition, and each emitted
        // event goes through SnackbarMessageCollector with the screen's snackbar host state.
        viewModel.snackbarEvents.collect(SnackbarMessageCollector(snackbarHostState))
    }

    // Lifecycle cookie state persistence synchronization (flushes cookies upon backgrounding)
    DisposableEffect(lifecycleOwner, webView) {
        // ON_RESUME restarts the WebView and its JavaScript timers. ON_PAUSE first flushes cookies
        // to disk and then pauses the WebView, so session cookies survive if the process is killed
        // in the background.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    webView.onResume()
                    webView.resumeTimers()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    // Force cookie synchronization to disk when backgrounded
                    CookieManager.getInstance().flush()
                    webView.onPause()
                }
                else -> {}
            }
        }
        // Keying the effect on webView means a recreated WebView gets its own observer and the old
        // registration is torn down.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned object is this DisposableEffect's cleanup, run when lifecycleOwner or
        // webView changes or the screen leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Back-button interception (exit full screen, find panel, immersive mode, browsing history)
    val isBackInterceptActive = customFullScreenView != null ||
        uiState.isFindInPageVisible ||
        uiState.isImmersiveMode ||
        uiState.canGoBack ||
        webView.canGoBack()

    // The handler is enabled while any layer can be unwound. The when below closes only the first
    // matching layer per press. For example, with find open in immersive mode, the first press
    // closes find, the second leaves immersive mode and the third goes back a page.
    BackHandler(enabled = isBackInterceptActive) {
        when {
            customFullScreenView != null -> {
                // onCustomViewHidden returns the WebView to its normal view, and clearing both
                // fields removes the black overlay and re-enables swipe refresh.
                customViewCallback?.onCustomViewHidden()
                customFullScreenView = null
                customViewCallback = null
            }
            uiState.isFindInPageVisible -> {
                // The highlights are cleared before the panel hides, so no match markers stay on
                // the page.
                webView.clearMatches()
                viewModel.setFindInPageVisible(false)
            }
            uiState.isImmersiveMode -> {
                viewModel.setImmersiveMode(false)
            }
            webView.canGoBack() -> {
                // The error flag is cleared before going back, so the error surface does not stay
                // over the earlier page.
                if (uiState.hasMainFrameError) {
                    viewModel.clearErrorForRetry()
                }
                webView.goBack()
            }
        }
    }

    val currentUrl = uiState.currentUrl
    // Recomputed only when the bookmark list or the current URL changes, not on every
    // recomposition. Both navigation bars and the bookmarks sheet read this one value.
    val isCurrentUrlBookmarked = remember(bookmarks, currentUrl) {
        viewModel.isUrlBookmarked(currentUrl)
    }

    // Callbacks
    val performReloadOrStop = {
        if (uiState.isLoading) {
            // The reload control doubles as stop while a page is loading.
            webView.stopLoading()
        } else {
            viewModel.clearErrorForRetry()
            // Connectivity is re-checked on the spot. When offline, LOAD_CACHE_ELSE_NETWORK lets a
            // cached copy show instead of a fresh error. The chosen cache mode stays on the
            // WebView settings for later loads until another path sets it again.
            val hasNet = viewModel.networkMonitor.refreshConnectivity()
            webView.settings.cacheMode = if (hasNet) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
            webView.reload()
        }
    }

    // The error flag is cleared first, so the error view hides while the home address loads.
    val performGoHome = {
        viewModel.clearErrorForRetry()
        webView.loadUrl("https://nexora.example")
    }

    // The shared text is the page title, a dash and the URL, with the title also as subject. Any
    // failure to start the chooser is swallowed without a message.
    val performSharePage = {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, uiState.pageTitle)
                putExtra(Intent.EXTRA_TEXT, "${uiState.pageTitle} — ${uiState.currentUrl}")
            }
            context.startActivity(Intent.createChooser(shareIntent, "Share Nexora Page"))
        } catch (e: Exception) {
        }
    }

    // The current URL is handed as-is to the helper, which decides how to open it outside the app.
    val performOpenExternalBrowser = {
        val uri = Uri.parse(uiState.currentUrl)
        EtfastWebViewHelper.openExternalUri(context, uri)
    }

    // clearCache(true) also deletes the on-disk cache, so the reload that follows fetches
    // everything again. A message is posted so the user sees why the page reloads.
    val performClearCacheAndReload = {
        webView.clearCache(true)
        viewModel.postMessage("Cache cleared — reloading page")
        viewModel.clearErrorForRetry()
        webView.reload()
    }

    // Main Layout Wrapper Container
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Evaluate layout mode: if width is >= 600.dp use Navigation Rail, otherwise Bottom Navigation
        val isTabletOrWide = maxWidth >= 600.dp

        // Scaffold with zero content insets; status bar padding is applied to the row below
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            snackbarHost = { SnackbarHost(snackbarHostState) },
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { paddingValues ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .windowInsetsPadding(WindowInsets.statusBars)
            ) {
                // Side Navigation Rail (hidden in immersive mode or compact screens)
                if (isTabletOrWide && !uiState.isImmersiveMode) {
                    // The rail is shown only at 600dp or wider and outside immersive mode. It
                    // receives the same callbacks as the bottom bar. Back and forward check the
                    // WebView itself rather than uiState before clearing the error and navigating.
                    EtfastSideNavigationRail(
                        currentUrl = uiState.currentUrl,
                        activeSheet = uiState.activeSheet,
                        canGoBack = uiState.canGoBack,
                        canGoForward = uiState.canGoForward,
                        isLoading = uiState.isLoading,
                        isCurrentUrlBookmarked = isCurrentUrlBookmarked,
                        bookmarksCount = bookmarks.size,
                        downloadsCount = downloads.size,
                        isDesktopMode = isDesktopMode,
                        onBack = { if (webView.canGoBack()) { viewModel.clearErrorForRetry(); webView.goBack() } },
                        onForward = { if (webView.canGoForward()) { viewModel.clearErrorForRetry(); webView.goForward() } },
                        onHome = performGoHome,
                        onReload = performReloadOrStop,
                        onBookmarksAndHistory = { viewModel.setActiveSheet(ActiveBottomSheet.BOOKMARKS_AND_HISTORY) },
                        onToggleBookmark = { viewModel.toggleBookmarkCurrentPage() },
                        onDownloads = { viewModel.setActiveSheet(ActiveBottomSheet.DOWNLOADS) },
                        onFindInPage = { viewModel.setFindInPageVisible(true) },
                        onShare = performSharePage,
                        onToggleDesktopMode = { viewModel.toggleDesktopMode(it) },
                        onToggleImmersiveMode = { viewModel.setImmersiveMode(true) },
                        onOpenInExternalBrowser = performOpenExternalBrowser,
                        onClearCacheAndReload = performClearCacheAndReload
                    )
                }

                // Central Content Column (Top status and web view)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                ) {
                    // Top Overlay for progress bar, online/offline badge, and Find in Page query
                    EtfastTopStatusOverlay(
                        isLoading = uiState.isLoading,
                        loadProgress = uiState.loadProgress,
                        isOnline = isOnline,
                        isFindInPageVisible = uiState.isFindInPageVisible,
                        findQuery = uiState.findQuery,
                        findActiveOrdinal = uiState.findActiveOrdinal,
                        findTotalMatches = uiState.findTotalMatches,
                        onFindQueryChange = { query ->
                            viewModel.updateFindQuery(query)
                            if (query.isBlank()) {
                                // A blank query runs no search, so the highlights are cleared and
                                // the counter is reset to 0 of 0 directly.
                                webView.clearMatches()
                                viewModel.updateFindMatches(0, 0)
                            } else {
                                // findAllAsync returns at once, so the counts shown come from the
                                // view model's find match state, not from this call.
                                webView.findAllAsync(query)
                            }
                        },
                        onFindNext = { webView.findNext(true) },
                        onFindPrevious = { webView.findNext(false) },
                        onCloseFindInPage = {
                            webView.clearMatches()
                            viewModel.setFindInPageVisible(false)
                        },
                        onIndicatorReload = {
                            viewModel.clearErrorForRetry()
                            webView.reload()
                        }
                    )

                    // Content framer for PullToRefresh and WebView
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // Pull-to-refresh is disabled while the error view or a full-screen view
                        // covers the page. A refresh repeats the reload path's connectivity check
                        // and cache-mode choice after flagging the swipe in the view model.
                        EtfastSwipeRefreshBox(
                            webView = webView,
                            isRefreshing = uiState.isSwipeRefreshing,
                            enabled = !uiState.hasMainFrameError && customFullScreenView == null,
                            onRefresh = {
                                viewModel.onSwipeRefreshTriggered()
                                val hasNet = viewModel.networkMonitor.refreshConnectivity()
                                webView.settings.cacheMode = if (hasNet) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
                                webView.reload()
                            },
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // The remembered WebView instance is reused across recompositions;
                            // keying on it makes a recreated WebView replace the dead one on screen.
                            key(webView) { AndroidView(
                                factory = { webView.also { view ->
                                    // Detach from any previous parent before re-attaching
                                    (view.parent as? ViewGroup)?.removeView(view)
                                } },
                                modifier = Modifier
                                    .fillMaxSize()
                                    .testTag("etfast_webview"),
                                // A WebView replaced after a crash, or left behind with the
                                // screen, is destroyed to free its native resources.
                                onRelease = { it.destroy() }
                            ) }
                        }

                        // Fallback surface when the main frame failed to load
                        if (uiState.hasMainFrameError) {
                            // Drawn after the WebView in the same Box, so it covers the failed
                            // page. Retry forces a network load, while load-cached prefers any
                            // cached copy and falls back to the network.
                            EtfastOfflineErrorView(
                                isOnline = isOnline,
                                currentUrl = uiState.currentUrl,
                                errorDescription = uiState.errorDescription,
                                onRetry = {
                                    viewModel.clearErrorForRetry()
                                    webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                                    webView.reload()
                                },
                                onLoadCached = {
                                    viewModel.clearErrorForRetry()
                                    webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                                    webView.reload()
                                },
                                onGoHome = performGoHome
                            )
                        }

                        // Render the full-screen custom view (e.g. video) as an overlay
                        customFullScreenView?.let { fullScreenView ->
                            AndroidView(
                                factory = { context ->
                                    android.widget.FrameLayout(context).apply {
                                        // A black frame hosts the page's full-screen view. The
                                        // view is first removed from any earlier parent, because
                                        // adding a View that already has a parent throws. The
                                        // overlay is drawn after the error view and sits above it.
                                        setBackgroundColor(android.graphics.Color.BLACK)
                                        // Safely detach from its original parent
                                        (fullScreenView.parent as? ViewGroup)?.removeView(fullScreenView)
                                        // The full-screen view is stretched to fill the frame in
                                        // both directions.
                                        addView(
                                            fullScreenView,
                                            android.widget.FrameLayout.LayoutParams(
                                                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                                                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                                            )
                                        )
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color.Black)
                            )
                        }

                        // Immersive Mode Floating Exit Pill (to show overlay UI when fullscreen)
                        if (uiState.isImmersiveMode) {
                            // The exit pill sits at the bottom end above the navigation bar inset,
                            // because immersive mode hides both navigation bars and this is the
                            // only on-screen way out besides the back button.
                            ExitImmersiveFloatingPill(
                                onExit = { viewModel.setImmersiveMode(false) },
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .navigationBarsPadding()
                                    .padding(16.dp)
                            )
                        }
                    }

                    // Bottom Navigation Bar placed in the Column (hidden in Immersive Mode or on wide screens)
                    // We use AnimatedVisibility for smooth sliding effects
                    AnimatedVisibility(
                        visible = !isTabletOrWide && !uiState.isImmersiveMode,
                        enter = expandVertically() + fadeIn(),
                        exit = shrinkVertically() + fadeOut()
                    ) {
                        // The bottom bar shows only on narrow screens outside immersive mode and
                        // slides in or out when either condition changes. Its callbacks match the
                        // side rail's.
                        EtfastBottomNavigationBar(
                            currentUrl = uiState.currentUrl,
                            activeSheet = uiState.activeSheet,
                            canGoBack = uiState.canGoBack,
                            canGoForward = uiState.canGoForward,
                            isLoading = uiState.isLoading,
                            isCurrentUrlBookmarked = isCurrentUrlBookmarked,
                            bookmarksCount = bookmarks.size,
                            downloadsCount = downloads.size,
                            isDesktopMode = isDesktopMode,
                            onBack = { if (webView.canGoBack()) { viewModel.clearErrorForRetry(); webView.goBack() } },
                            onForward = { if (webView.canGoForward()) { viewModel.clearErrorForRetry(); webView.goForward() } },
                            onHome = performGoHome,
                            onReload = performReloadOrStop,
                            onBookmarksAndHistory = { viewModel.setActiveSheet(ActiveBottomSheet.BOOKMARKS_AND_HISTORY) },
                            onToggleBookmark = { viewModel.toggleBookmarkCurrentPage() },
                            onDownloads = { viewModel.setActiveSheet(ActiveBottomSheet.DOWNLOADS) },
                            onFindInPage = { viewModel.setFindInPageVisible(true) },
                            onShare = performSharePage,
                            onToggleDesktopMode = { viewModel.toggleDesktopMode(it) },
                            onToggleImmersiveMode = { viewModel.setImmersiveMode(true) },
                            onOpenInExternalBrowser = performOpenExternalBrowser,
                            onClearCacheAndReload = performClearCacheAndReload
                        )
                    }
                }
            }
        }

        // Splash overlay shown during initial loading
        EtfastSplashScreen(
            visible = uiState.showSplash,
            loadProgress = uiState.loadProgress
        )

        // Modal Bookmarks & History Manager Sheet
        if (uiState.activeSheet == ActiveBottomSheet.BOOKMARKS_AND_HISTORY) {
            // The sheet stays composed while activeSheet holds this value. Picking an entry clears
            // any error before loading it, and dismissing resets activeSheet to NONE.
            BookmarksAndHistorySheet(
                bookmarks = bookmarks,
                history = history,
                isCurrentUrlBookmarked = isCurrentUrlBookmarked,
                onToggleCurrentUrlBookmark = { viewModel.toggleBookmarkCurrentPage() },
                onNavigateTo = { targetUrl ->
                    viewModel.clearErrorForRetry()
                    webView.loadUrl(targetUrl)
                },
                onRemoveBookmark = { url -> viewModel.removeBookmark(url) },
                onClearHistory = { viewModel.clearHistory() },
                onDismiss = { viewModel.setActiveSheet(ActiveBottomSheet.NONE) }
            )
        }

        // Modal Downloads Manager Sheet
        if (uiState.activeSheet == ActiveBottomSheet.DOWNLOADS) {
            // Each action closes the sheet first, so it does not stay over the page or the
            // external downloads app.
            DownloadsSheet(
                downloads = downloads,
                onOpenDownloadsManager = {
                    viewModel.setActiveSheet(ActiveBottomSheet.NONE)
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets the system downloads screen start as its own
                        // task.
                        val dmIntent = Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        // If no app handles the downloads view, the exception is caught and a
                        // message tells the user where to look instead.
                        context.startActivity(dmIntent)
                    } catch (e: Exception) {
                        viewModel.postMessage("Check your device's Downloads app for saved files")
                    }
                },
                onOpenDownloadedFile = { downloadUrl ->
                    viewModel.setActiveSheet(ActiveBottomSheet.NONE)
                    webView.loadUrl(downloadUrl)
                },
                onDismiss = { viewModel.setActiveSheet(ActiveBottomSheet.NONE) }
            )
        }

        // Modal JavaScript dialog overlay
        JsDialogOverlay(
            dialog = uiState.jsDialog,
            onDismiss = { viewModel.dismissJsDialog() }
        )
    }
}
