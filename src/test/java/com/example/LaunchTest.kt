package com.example

import androidx.compose.ui.test.onNodeWithTag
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
}
