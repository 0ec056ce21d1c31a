/*
 * Checks what the app does when it starts: the splash screen, the first page it loads, and which
 * URL a view intent leads to.
 */
package com.example

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest : EtfastAppTest() {

    @Test
    fun launchShowsSplashLoadsHomeAndHidesSplashOncePageReports() {
        compose.onNodeWithTag("splash_screen").assertExists()
        assertEquals("https://nexora.example", shadowOf(webView).lastLoadedUrl)

        // The splash is already gone at progress 70, before onPageFinished, so it does not wait
        // for the page to finish.
        client.onPageStarted(webView, "https://nexora.example/", null)
        chrome.onProgressChanged(webView, 70)
        idle()
        compose.onNodeWithTag("splash_screen").assertDoesNotExist()

        client.onPageFinished(webView, "https://nexora.example/")
        chrome.onReceivedTitle(webView, "Nexora Home")
        idle()
        assertEquals("Nexora Home", viewModel.uiState.value.pageTitle)
        compose.onNodeWithTag("etfast_bottom_bar").assertExists()
    }

    @Test
    fun deepLinkLoadsTheLinkOrHomeWhenItIsNoWebLink() {
        // Launches a separate activity for the link and reads the URL its WebView was last asked
        // to load.
        fun loadedFor(link: String): String? {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(activity, MainActivity::class.java)
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                var loaded: String? = null
                scenario.onActivity {
                    idle()
                    loaded = shadowOf(webViewOf(it)).lastLoadedUrl
                }
                return loaded
            }
        }
        assertEquals("https://nexora.example/deals/42", loadedFor("https://nexora.example/deals/42"))
        // A javascript: link is neither http nor https, so the home URL loads instead.
        assertEquals("https://nexora.example", loadedFor("javascript:alert(1)"))
    }
}
