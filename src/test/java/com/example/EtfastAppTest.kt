package com.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.example.data.etfastDataStore
import com.example.ui.EtfastViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView, also recording the calls that its own shadow leaves out, and keeping the
 * find listener that the app installs.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val calls = mutableListOf<String>()
    var installedFindListener: WebView.FindListener? = null

    @Implementation
    fun stopLoading() { calls += "stop" }

    @Implementation
    fun findAllAsync(find: String) { calls += "find:$find" }

    @Implementation
    fun findNext(forward: Boolean) { calls += "next:$forward" }

    @Implementation
    fun clearMatches() { calls += "clear" }

    @Implementation
    fun setFindListener(listener: WebView.FindListener?) { installedFindListener = listener }
}

/**
 * Runs the app as its users start it: MainActivity launched by Robolectric. Page events reach the
 * app through the clients it installed on its WebView, called as the web engine would.
 */
abstract class EtfastAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val activity: MainActivity get() = compose.activity
    val viewModel: EtfastViewModel get() = ViewModelProvider(activity)[EtfastViewModel::class.java]
    val webView: WebView get() = webViewOf(activity)
    val client get() = shadowOf(webView).webViewClient
    val chrome get() = shadowOf(webView).webChromeClient
    val recording: RecordingWebView get() = Shadow.extract(webView)

    // The DataStore outlives a test inside Robolectric's sandbox, so each test starts empty.
    @Before
    fun clearStore() {
        runBlocking { activity.etfastDataStore.edit { it.clear() } }
        idle()
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun text(id: Int): String = activity.getString(id)

    /** A page load as the engine reports it. */
    fun loadPage(url: String) {
        client.onPageStarted(webView, url, null)
        chrome.onProgressChanged(webView, 100)
        client.onPageFinished(webView, url)
        idle()
    }

    /** Taps a control by its label: an icon's description or a text. */
    fun tap(id: Int) {
        val label = text(id)
        val byDescription = compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()
        (if (byDescription) compose.onNodeWithContentDescription(label) else compose.onNodeWithText(label)).performClick()
        idle()
    }

    fun menu(id: Int) {
        tap(R.string.nav_more_options)
        tap(id)
    }

    /** The main frame of url failed, as the engine reports it. */
    fun failMainFrame(url: String) {
        client.onPageStarted(webView, url, null)
        client.onReceivedError(webView, request(url), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        client.onPageFinished(webView, url)
        idle()
    }

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun webViewOf(shown: Activity): WebView = findWebView(shown.window.decorView)!!

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
