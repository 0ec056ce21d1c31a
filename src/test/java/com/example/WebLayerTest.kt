/*
 * Robolectric tests drive the app's web layer by calling the WebView client, chrome client and
 * download listener callbacks directly, then checking the Compose screen, the view model's state
 * flows and what the platform shadows recorded. Fixtures and helpers such as client, chrome,
 * webView, recording, idle, waitFor, loadPage and failMainFrame come from EtfastAppTest. After
 * each callback, a test calls idle or waitFor so that posted work and recomposition finish before
 * it asserts.
 */
package com.example

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import com.example.webview.EtfastWebViewHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WebLayerTest : EtfastAppTest() {

    @Test
    fun pageLoadsTrackProgressTitleNavigationAndHistory() {
        // The progress bar is expected only between page start and page finish; at 40 percent it
        // must exist, and after onPageFinished it must be gone.
        client.onPageStarted(webView, "https://nexora.example/a", null)
        chrome.onProgressChanged(webView, 40)
        idle()
        compose.onNodeWithTag("page_progress").assertExists()
        // Back is marked possible before onPageFinished, and the back button is then expected to
        // be enabled.
        recording.setCanGoBack(true)
        client.onPageFinished(webView, "https://nexora.example/a")
        chrome.onReceivedTitle(webView, "Page A")
        idle()
        compose.onNodeWithTag("page_progress").assertDoesNotExist()
        compose.onNodeWithContentDescription(text(R.string.nav_back)).assertIsEnabled()
        assertEquals("Page A", viewModel.uiState.value.pageTitle)

        // Of the three pages, only the two successful loads should reach history, newest first;
        // the failed main frame URL is left out of both history and the last visited URL.
        loadPage("https://home-portal.example/start")
        failMainFrame("https://nexora.example/broken")
        waitFor { viewModel.history.value.size == 2 }
        assertEquals(
            listOf("https://home-portal.example/start", "https://nexora.example/a"),
            viewModel.history.value.map { it.url }
        )
        assertEquals("https://home-portal.example/start", runBlocking { viewModel.preferencesRepository.lastVisitedUrlFlow.first() })
    }

    @Test
    fun downloadIsEnqueuedRecordedAndAnnouncedOrFailureAnnounced() {
        // The listener is taken from the WebView's shadow, so the download arrives as if the page
        // had started it.
        val listener = shadowOf(webView).downloadListener
        // The file name report.pdf comes from the content disposition header and becomes the
        // record's fileName.
        listener.onDownloadStart("https://nexora.example/files/report.pdf", "TestAgent", "attachment; filename=report.pdf", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        waitFor { viewModel.downloads.value.isNotEmpty() }
        val record = viewModel.downloads.value.single()
        assertEquals("report.pdf" to "https://nexora.example/files/report.pdf", record.fileName to record.url)
        compose.onNodeWithText(activity.getString(R.string.download_started_message, "report.pdf")).assertExists()

        // DownloadManager takes only http(s).
        compose.mainClock.advanceTimeBy(5_000)
        // A blob URL has no http(s) scheme, so this download should end in the failure message
        // instead of a request.
        listener.onDownloadStart("blob:https://nexora.example/1", "TestAgent", null, "image/png", 10)
        waitFor { compose.onAllNodesWithText(text(R.string.download_failed_message)).fetchSemanticsNodes().isNotEmpty() }
        // The request count stays at 1, which shows the blob download was never enqueued.
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun externalSchemesAndOpenInBrowserLeaveTheAppWebLinksStay() {
        // False lets the WebView load the https link itself, and no activity is started for it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://nexora.example/next")))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+15551234")))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("tel:+15551234"), dial.action to dial.data)
        // The dial intent must carry FLAG_ACTIVITY_NEW_TASK, checked by masking the flags.
        assertTrue(dial.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;end")))
        assertEquals(Uri.parse("zxing://scan/"), shadowOf(activity).nextStartedActivity.data)

        loadPage("https://nexora.example/item/7")
        // Open in browser sends the currently loaded page URL to an ACTION_VIEW intent.
        menu(R.string.nav_open_browser)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://nexora.example/item/7"), view.action to view.data)
    }

    @Test
    fun mainFrameErrorShowsErrorViewAndComingBackOnlineReloads() {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        // The network is captured first so that the same Network object is passed to onLost and
        // later to onAvailable.
        val network = manager.activeNetwork!!
        failMainFrame("https://nexora.example/deals")
        compose.onNodeWithTag("offline_error_view").assertExists()

        // Going offline clears the active network info and notifies every registered callback; the
        // offline badge appears, and no reload happens yet.
        connectivity.setActiveNetworkInfo(null)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        idle()
        compose.onNodeWithTag("offline_badge").assertExists()
        assertEquals(0, recording.reloadInvocations)

        // Coming back on Wi-Fi must trigger exactly one reload, remove the error view and show the
        // restored banner.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        idle()
        assertEquals(1, recording.reloadInvocations)
        compose.onNodeWithTag("offline_error_view").assertDoesNotExist()
        compose.onNodeWithText(text(R.string.network_restored_banner)).assertExists()
    }

    @Test
    fun fileChooserHandsPickedUrisOrNullBackToThePage() {
        val answers = mutableListOf<List<Uri>?>()
        // Each chooser round appends one answer, and a null array is stored as null, so the list
        // keeps one entry per round.
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        // True tells the WebView that the app handles the chooser and will call the callback.
        assertTrue(chrome.onShowFileChooser(webView, callback, null))
        idle()
        val picked = Uri.parse("content://media/photo/1")
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        idle()

        chrome.onShowFileChooser(webView, callback, null)
        idle()
        // A cancelled pick with no data intent must still answer the page, here with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf(listOf(picked), null), answers)
    }

    @Test
    fun fullScreenViewIsShownAndHiddenWhenPageLeavesIt() {
        val video = View(activity)
        // The custom view is attached while in full screen, and onHideCustomView must detach it.
        chrome.onShowCustomView(video) {}
        idle()
        assertTrue(video.isAttachedToWindow)
        chrome.onHideCustomView()
        idle()
        assertFalse(video.isAttachedToWindow)
    }

    @Test
    fun rendererCrashPutsAFreshWebViewOnScreenLoadingHome() {
        // A reference to the current WebView is kept because, after the crash, webView returns the
        // replacement.
        val dead = webView
        loadPage("https://nexora.example/item/7")
        // Returning true marks the crash as handled; the old view is destroyed, and the new one
        // loads the home URL rather than item/7.
        assertTrue(client.onRenderProcessGone(dead, null))
        idle()
        assertTrue(shadowOf(dead).wasDestroyCalled())
        assertNotSame(dead, webView)
        assertEquals("https://nexora.example", recording.lastLoadedUrl)
    }

    @Test
    fun normalizeEtfastUrlKeepsWebLinksAndRefusesOtherSchemes() {
        assertNull(EtfastWebViewHelper.normalizeEtfastUrl("   "))
        assertEquals("https://nexora.example/deals", EtfastWebViewHelper.normalizeEtfastUrl("  nexora.example/deals "))
        assertEquals("http://nexora.example", EtfastWebViewHelper.normalizeEtfastUrl("http://nexora.example"))
        assertEquals("HTTPS://nexora.example", EtfastWebViewHelper.normalizeEtfastUrl("HTTPS://nexora.example"))
        assertNull(EtfastWebViewHelper.normalizeEtfastUrl("javascript:alert(1)"))
    }
}
