/*
 * Exercises the bottom sheets, the error page, pull-to-refresh and the page's script dialogs on a
 * phone-sized screen. Data is written straight through the view model's repository, and the test
 * waits until the flows show it on screen. Results are read from the recording shadow, from
 * Robolectric's activity shadow and from the view model state.
 */
package com.example

import android.app.DownloadManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebSettings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.example.data.DownloadRecord
import com.example.ui.ActiveBottomSheet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SheetsTest : EtfastAppTest() {

    /**
     * Checks for at least one match, since a label may appear more than once on screen.
     */
    private fun shown(label: String) = compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun bookmarksAndHistorySheetListsOpensRemovesAndClears() {
        tap(R.string.nav_bookmarks)
        // With nothing saved yet, the sheet shows its empty text.
        compose.onNodeWithText(text(R.string.sheet_bookmarks_empty)).assertExists()

        val repository = viewModel.preferencesRepository
        runBlocking {
            repository.toggleBookmark("Shoes", "https://nexora.example/shoes")
            repository.toggleBookmark("Bags", "https://nexora.example/bags")
            repository.recordHistory("Hats", "https://nexora.example/hats")
            repository.recordHistory("Socks", "https://nexora.example/socks")
        }
        // Writes reach the open sheet through flows, so the test waits until all four entries are
        // listed.
        waitFor { shown("Shoes") && shown("Bags") && shown("Hats") && shown("Socks") }

        // Opening an entry loads its URL and closes the sheet.
        compose.onNodeWithText("Hats").performClick()
        idle()
        assertEquals("https://nexora.example/hats", recording.lastLoadedUrl)
        assertEquals(ActiveBottomSheet.NONE, viewModel.uiState.value.activeSheet)

        tap(R.string.nav_bookmarks)
        // The list is newest first, so the first remove button belongs to Bags, the later toggle,
        // which leaves only Shoes.
        compose.onAllNodesWithContentDescription(text(R.string.nav_bookmark_remove))[0].performClick()
        waitFor { viewModel.bookmarks.value.map { it.title } == listOf("Shoes") }
        tap(R.string.sheet_clear_history)
        // Clearing history empties the list and confirms it with a snackbar.
        waitFor { viewModel.history.value.isEmpty() && shown("Navigation history cleared") }
    }

    @Test
    fun downloadsSheetListsOpensAndHandsOffToSystemDownloads() {
        tap(R.string.nav_downloads)
        compose.onNodeWithText(text(R.string.sheet_downloads_empty)).assertExists()
        runBlocking {
            viewModel.preferencesRepository.addDownloadRecord(DownloadRecord(1, "a.pdf", "https://nexora.example/a.pdf", "application/pdf", 1))
            viewModel.preferencesRepository.addDownloadRecord(DownloadRecord(2, "b.zip", "https://nexora.example/b.zip", "*/*", 2))
        }
        waitFor { shown("a.pdf") && shown("b.zip") }
        // A download entry opens by loading its original URL in the WebView.
        compose.onNodeWithText("b.zip").performClick()
        idle()
        assertEquals("https://nexora.example/b.zip", recording.lastLoadedUrl)

        tap(R.string.nav_downloads)
        tap(R.string.action_open_system_downloads)
        // Opening system downloads starts an activity with the view-downloads action.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).nextStartedActivity.action)

        // With no Downloads app the user is told where to look.
        shadowOf(activity.application).checkActivities(true)
        tap(R.string.nav_downloads)
        tap(R.string.action_open_system_downloads)
        waitFor { shown("Check your device's Downloads app for saved files") }
    }

    @Test
    fun errorPageWordsOfflineOrFailedAndOffersRetryCacheAndHome() {
        // A failed main frame shows the error title together with the engine's description text.
        failMainFrame("https://nexora.example/deals")
        compose.onNodeWithText(text(R.string.error_page_title)).assertExists()
        compose.onNodeWithText("net::ERR_NAME_NOT_RESOLVED").assertExists()
        tap(R.string.action_retry)
        // Retry reloads with the default cache mode, while load cached reloads preferring the
        // cache, bringing the count to 2.
        assertEquals(1 to WebSettings.LOAD_DEFAULT, recording.reloadInvocations to webView.settings.cacheMode)

        failMainFrame("https://nexora.example/deals")
        tap(R.string.action_load_cached)
        assertEquals(2 to WebSettings.LOAD_CACHE_ELSE_NETWORK, recording.reloadInvocations to webView.settings.cacheMode)

        failMainFrame("https://nexora.example/deals")
        tap(R.string.action_go_home)
        assertEquals("https://nexora.example", recording.lastLoadedUrl)

        failMainFrame("https://nexora.example/deals")
        // With no active network, refreshing connectivity makes the error page show the offline
        // message.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        viewModel.networkMonitor.refreshConnectivity()
        idle()
        compose.onNodeWithText(text(R.string.offline_message)).assertExists()
    }

    @Test
    fun pullToRefreshReloadsUnlessErrorPageShows() {
        loadPage("https://nexora.example/")
        // A finger that lands on a scrolled page starts no pull, even once the page reaches its top.
        webView.scrollTo(0, 300)
        compose.onNodeWithTag("swipe_to_refresh_container").performTouchInput { down(Offset(centerX, top + 10f)); moveBy(Offset(0f, 100f)) }
        webView.scrollTo(0, 0)
        compose.onNodeWithTag("swipe_to_refresh_container").performTouchInput { repeat(10) { moveBy(Offset(0f, 60f)) }; up() }
        idle()
        assertEquals(0, recording.reloadInvocations)

        // A full swipe on a page at its top shows the indicator and reloads once.
        compose.onNodeWithTag("swipe_to_refresh_container").performTouchInput { swipeDown(top + 10f, bottom - 10f, 600) }
        idle()
        compose.onNodeWithTag("swipe_refresh_indicator").assertExists()
        assertEquals(1, recording.reloadInvocations)

        failMainFrame("https://nexora.example/")
        // While the error page shows, the same swipe does nothing, so the count stays at 1.
        compose.onNodeWithTag("swipe_to_refresh_container").performTouchInput { swipeDown(top + 10f, bottom - 10f, 600) }
        idle()
        assertEquals(1, recording.reloadInvocations)
    }

    @Test
    fun jsDialogsAnswerThePageExactlyOnce() {
        // Robolectric records a cancel on the result itself; a confirm reaches the receiver.
        val confirmed = mutableListOf<JsResult>()
        // Every result handed out, in order: one alert, two confirms, then two prompts.
        val results = mutableListOf<JsResult>()
        // The receiver adds its own result to confirmed, so counting identical entries gives the
        // number of confirms per dialog.
        fun result() = JsResult { confirmed += it }.also { results += it }
        fun promptResult() = JsPromptResult { confirmed += it }.also { results += it }
        val page = "https://nexora.example"

        chrome.onJsAlert(webView, page, "Saved!", result())
        idle()
        compose.onNodeWithText("Saved!").assertExists()
        tap(android.R.string.ok)
        chrome.onJsConfirm(webView, page, "Leave?", result())
        idle()
        tap(android.R.string.ok)
        chrome.onJsConfirm(webView, page, "Leave?", result())
        idle()
        tap(android.R.string.cancel)
        chrome.onJsPrompt(webView, page, "Name?", "guest", promptResult())
        idle()
        compose.onNodeWithTag("js_prompt_field").performTextReplacement("Ada")
        tap(android.R.string.ok)
        chrome.onJsPrompt(webView, page, "Name?", "guest", promptResult())
        idle()
        tap(android.R.string.cancel)

        // OK confirms once and cancel never confirms, so together with the cancels below each
        // dialog is answered exactly once.
        assertEquals(listOf(1, 1, 0, 1, 0), results.map { r -> confirmed.count { it === r } })
        assertEquals(listOf(false, false, true, false, true), results.map { shadowOf(it).wasCancelled() })
        // The fourth result carries the edited text rather than the default guest.
        assertEquals("Ada", (results[3] as JsPromptResult).stringResult)
        compose.onNodeWithText("Name?").assertDoesNotExist()
    }
}
