/*
 * Drives the browser chrome of the launched app through its visible controls, then checks the
 * results on the recording WebView shadow and on the view model. Page events are fed in through
 * the WebView clients the app installed. Calling idle() after each event lets the resulting state
 * reach the UI before the next tap or assertion. Each test starts from the rule's fresh launch
 * with the store cleared, so counters such as reloadInvocations and goBackInvocations start at
 * zero.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ChromeTest : EtfastAppTest() {

    /**
     * Runs the same navigation checks against whichever bar the screen size shows. The container
     * must exist and the other bar must not, so a layout that shows both fails here.
     */
    private fun navigateWith(container: String, other: String) {
        compose.onNodeWithTag(container).assertExists()
        compose.onNodeWithTag(other).assertDoesNotExist()
        // Right after launch there is no history, so back starts out disabled.
        compose.onNodeWithContentDescription(text(R.string.nav_back)).assertIsNotEnabled()

        // These two shadow history entries make canGoBack true once page b reports. Each tap is
        // then checked by its invocation counter, not by the page it would open.
        recording.pushEntryToHistory("https://nexora.example/a")
        recording.pushEntryToHistory("https://nexora.example/b")
        loadPage("https://nexora.example/b")
        tap(R.string.nav_back)
        assertEquals(1, recording.goBackInvocations)
        loadPage("https://nexora.example/a")
        tap(R.string.nav_forward)
        assertEquals(1, recording.goForwardInvocations)
        loadPage("https://nexora.example/b")
        tap(R.string.nav_reload)
        assertEquals(1, recording.reloadInvocations)

        // A page that has started but not finished is still loading, which is when the stop
        // control can be tapped. The calls list holds only "stop" because none of the earlier taps
        // use the recorded methods.
        client.onPageStarted(webView, "https://nexora.example/slow", null)
        idle()
        tap(R.string.nav_stop)
        assertEquals(listOf("stop"), recording.calls)

        // Home loads the bare home URL, with no trailing slash.
        tap(R.string.nav_home)
        assertEquals("https://nexora.example", recording.lastLoadedUrl)
    }

    @Test
    fun navigateFromBottomBarOnPhone() = navigateWith("etfast_bottom_bar", "etfast_side_rail")

    /**
     * At a width of 800dp the side rail takes the place of the bottom bar.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun navigateFromSideRailOnWideScreen() = navigateWith("etfast_side_rail", "etfast_bottom_bar")

    @Test
    fun bookmarkTogglesWithSnackbarBothWays() {
        // The bookmark's title comes from onReceivedTitle, not from the URL.
        loadPage("https://nexora.example/deals/")
        chrome.onReceivedTitle(webView, "Deals")
        idle()
        menu(R.string.nav_bookmark_add)
        // Saving goes through the store asynchronously, so the test waits on the flow instead of
        // asserting right after the tap.
        waitFor { viewModel.bookmarks.value.isNotEmpty() }
        compose.onNodeWithText("Saved to Demo Shop Bookmarks").assertExists()
        assertEquals("Deals", viewModel.bookmarks.value.single().title)

        // Trailing slash and case don't make another page.
        client.onPageFinished(webView, "https://NEXORA.example/deals")
        idle()
        // The snackbar covers the bar until it times out.
        compose.mainClock.advanceTimeBy(5_000)
        // Being offered remove here proves that the differently written URL matched the saved
        // bookmark.
        menu(R.string.nav_bookmark_remove)
        waitFor { viewModel.bookmarks.value.isEmpty() }
        waitFor { compose.onAllNodesWithText("Removed from Saved Pages").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun findInPageRunsQueriesShowsCountsAndClears() {
        // Find in page opens from the overflow menu, and entering the text issues one findAllAsync
        // with the query.
        menu(R.string.nav_find_in_page)
        compose.onNodeWithTag("find_in_page_field").performTextInput("shoe")
        idle()
        assertEquals(listOf("find:shoe"), recording.calls)

        // A pass with isDoneCounting false is ignored, so the count still reads 0/0.
        recording.installedFindListener!!.onFindResultReceived(1, 3, false)
        idle()
        compose.onNodeWithTag("find_in_page_count").assertTextEquals("0/0")
        recording.installedFindListener!!.onFindResultReceived(1, 3, true)
        idle()
        // The active ordinal is zero-based and shown one-based, so ordinal 1 of 3 matches reads
        // 2/3.
        compose.onNodeWithTag("find_in_page_count").assertTextEquals("2/3")

        tap(R.string.find_next)
        tap(R.string.find_previous)
        // Emptying the field clears the matches and resets the count. Closing the bar clears once
        // more, which is why calls ends with two "clear" entries.
        compose.onNodeWithTag("find_in_page_field").performTextClearance()
        idle()
        compose.onNodeWithTag("find_in_page_count").assertTextEquals("0/0")
        tap(R.string.find_close)
        assertEquals(listOf("find:shoe", "next:true", "next:false", "clear", "clear"), recording.calls)
        compose.onNodeWithTag("find_in_page_field").assertDoesNotExist()
    }

    @Test
    fun shareSendsTitleAndUrlThroughChooser() {
        loadPage("https://nexora.example/item/7")
        chrome.onReceivedTitle(webView, "Blue Shoe")
        idle()
        menu(R.string.nav_share)
        // Share starts a chooser that wraps a send intent, rather than starting the send intent
        // directly.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Blue Shoe", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The text only has to contain the URL, so other words around it are allowed.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://nexora.example/item/7"))
    }

    @Test
    fun desktopModeIsStoredAndSwitchesUserAgentBothWays() {
        // Read before the switch, so that both directions can be compared with the WebView's own
        // agent.
        val mobileAgent = webView.settings.userAgentString
        menu(R.string.nav_desktop_mode)
        waitFor { webView.settings.userAgentString != mobileAgent }
        // The mode is also saved to preferences, read here as the first value of its flow.
        assertTrue(runBlocking { viewModel.preferencesRepository.isDesktopModeFlow.first() })
        assertTrue(webView.settings.useWideViewPort)
        // The page on screen was served for the old agent, so it reloads.
        assertEquals(1, recording.reloadInvocations)

        menu(R.string.nav_desktop_mode)
        // Switching off restores the original agent exactly and stores false.
        waitFor { webView.settings.userAgentString == mobileAgent }
        assertFalse(runBlocking { viewModel.preferencesRepository.isDesktopModeFlow.first() })
    }

    @Test
    fun immersiveModeHidesBarsAndPillOrBackLeavesIt() {
        menu(R.string.nav_immersive_mode)
        compose.onNodeWithTag("etfast_bottom_bar").assertDoesNotExist()
        compose.onNodeWithTag("exit_immersive_pill").performClick()
        idle()
        compose.onNodeWithTag("etfast_bottom_bar").assertExists()

        // Back is the second way out: it closes immersive mode before any page navigation, and the
        // pill goes away as the bars return.
        menu(R.string.nav_immersive_mode)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        compose.onNodeWithTag("exit_immersive_pill").assertDoesNotExist()
        compose.onNodeWithTag("etfast_bottom_bar").assertExists()
    }

    @Test
    fun clearSessionClearsCacheAndReloads() {
        loadPage("https://nexora.example/")
        menu(R.string.nav_clear_session)
        // Clear session clears the WebView cache including disk files, reloads once and reports it
        // in a snackbar.
        assertTrue(recording.wasClearCacheCalled() && recording.didClearCacheIncludeDiskFiles())
        assertEquals(1, recording.reloadInvocations)
        waitFor { compose.onAllNodesWithText("Cache cleared — reloading page").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun backClosesFullScreenThenFindThenImmersiveThenGoesBackThenLeaves() {
        // Counts calls to the custom view callback, that is, how many times full screen was told
        // to close.
        var hidden = 0
        // canGoBack stays true through the first four backs, so it is each open layer, not a lack
        // of history, that holds back goBack.
        recording.setCanGoBack(true)
        loadPage("https://nexora.example/b")
        menu(R.string.nav_find_in_page)
        menu(R.string.nav_immersive_mode)
        // Full screen opens last but is the first layer that back closes.
        chrome.onShowCustomView(android.view.View(activity)) { hidden++ }
        idle()

        val back = { activity.onBackPressedDispatcher.onBackPressed(); idle() }
        back()
        assertEquals(1, hidden)
        assertTrue(viewModel.uiState.value.isFindInPageVisible)
        back()
        assertFalse(viewModel.uiState.value.isFindInPageVisible)
        assertTrue(viewModel.uiState.value.isImmersiveMode)
        back()
        assertFalse(viewModel.uiState.value.isImmersiveMode)
        // Closing layers never navigates; only the fourth back reaches goBack.
        assertEquals(0, recording.goBackInvocations)
        back()
        assertEquals(1, recording.goBackInvocations)
        // History still allows going back, so the app keeps its back callback enabled.
        assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())

        // With nothing left to close or go back to, back is the system's.
        recording.setCanGoBack(false)
        // The history update reports canGoBack false, which turns the app's back callback off.
        client.doUpdateVisitedHistory(webView, "https://nexora.example/a", false)
        idle()
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }
}
