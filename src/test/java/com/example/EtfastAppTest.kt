package com.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.example.data.etfastDataStore
import com.example.ui.EtfastViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app as its users start it: MainActivity launched by Robolectric. Page events reach the
 * app through the clients it installed on its WebView, called as the web engine would.
 */
abstract class EtfastAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val activity: MainActivity get() = compose.activity
    val viewModel: EtfastViewModel get() = ViewModelProvider(activity)[EtfastViewModel::class.java]
    val webView: WebView get() = findWebView(activity.window.decorView)!!
    val client get() = shadowOf(webView).webViewClient
    val chrome get() = shadowOf(webView).webChromeClient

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

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
