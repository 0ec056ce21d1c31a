package com.example.webview

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.R
import com.example.data.DownloadRecord
import com.example.ui.EtfastViewModel
import com.example.ui.JsDialogState

/**
 * Joins the WebView to the app: every page, dialog, download and find event is reported to
 * EtfastViewModel, and what the screen has to show itself goes to the callbacks it passes in.
 */
object EtfastWebViewHelper {

    private const val DESKTOP_USER_AGENT =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    fun configureWebView(
        webView: WebView,
        viewModel: EtfastViewModel,
        onShowFileChooser: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean,
        onShowCustomView: (View?, WebChromeClient.CustomViewCallback?) -> Unit,
        onCrashRecovery: () -> Unit
    ) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
        }
        // Shop logins and payment pages often set their session from another domain.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                viewModel.onPageStarted(url.orEmpty(), view.canGoBack(), view.canGoForward())
            }

            override fun onPageFinished(view: WebView, url: String?) {
                viewModel.onPageFinished(url.orEmpty(), view.title, view.canGoBack(), view.canGoForward())
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                viewModel.updateNavigationAvailability(view.canGoBack(), view.canGoForward(), url)
            }

            // Errors of images, scripts and frames leave the page usable, so only the main frame's
            // count.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    viewModel.onMainFrameError(error.description?.toString())
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val scheme = request.url.scheme?.lowercase()
                if (scheme == "http" || scheme == "https") return false
                // tel:, mailto:, intent: and the like belong to other apps.
                openExternalUri(view.context, request.url)
                return true
            }

            // A dead renderer takes this WebView with it: it is detached and destroyed, and the
            // screen builds a fresh one.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                onCrashRecovery()
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                viewModel.onProgressChanged(newProgress, view.canGoBack(), view.canGoForward())
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                viewModel.onReceivedTitle(title)
            }

            // The page's script waits until the overlay answers the result.
            override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
                viewModel.showJsDialog(JsDialogState.Alert(message.orEmpty(), result))
                return true
            }

            override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
                viewModel.showJsDialog(JsDialogState.Confirm(message.orEmpty(), result))
                return true
            }

            override fun onJsPrompt(
                view: WebView,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult
            ): Boolean {
                viewModel.showJsDialog(JsDialogState.Prompt(message.orEmpty(), defaultValue.orEmpty(), result))
                return true
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean = onShowFileChooser(filePathCallback, fileChooserParams)

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                onShowCustomView(null, null)
            }
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val context = webView.context
            try {
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimeType)
                    // The download runs outside the WebView, so it needs the page's session.
                    addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    addRequestHeader("User-Agent", userAgent)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                }
                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val id = downloadManager.enqueue(request)
                viewModel.recordDownload(
                    DownloadRecord(
                        id = id,
                        fileName = fileName,
                        url = url,
                        mimeType = mimeType ?: "*/*",
                        timestamp = System.currentTimeMillis()
                    ),
                    context.getString(R.string.download_started_message, fileName)
                )
            } catch (e: Exception) {
                viewModel.postMessage(context.getString(R.string.download_failed_message))
            }
        }

        // Counts arrive in several passes; only the final one is shown.
        webView.setFindListener { activeMatchOrdinal, numberOfMatches, isDoneCounting ->
            if (isDoneCounting) {
                viewModel.updateFindMatches(activeMatchOrdinal, numberOfMatches)
            }
        }
    }

    /**
     * Gives the https URL to load for what a user or a link typed, or null for a scheme the
     * WebView should not open.
     */
    fun normalizeEtfastUrl(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return null
        return when (Uri.parse(trimmed).scheme?.lowercase()) {
            null -> "https://$trimmed"
            "http", "https" -> trimmed
            else -> null
        }
    }

    fun applyDesktopMode(webView: WebView, enabled: Boolean) {
        val settings = webView.settings
        val previousUserAgent = settings.userAgentString
        // null restores the WebView's own user agent.
        settings.userAgentString = if (enabled) DESKTOP_USER_AGENT else null
        settings.useWideViewPort = enabled
        settings.loadWithOverviewMode = enabled
        // A page already shown was served for the old user agent; a page not loaded yet gets the
        // new one anyway.
        if (settings.userAgentString != previousUserAgent && webView.url != null) {
            webView.reload()
        }
    }

    fun openExternalUri(context: Context, uri: Uri) {
        try {
            val intent = if (uri.scheme == "intent") {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // No app handles the link, or the intent: URI is malformed: the page stays as it is.
        }
    }
}
