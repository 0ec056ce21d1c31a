/*
 * Checks the preferences repository directly against the app's DataStore: the list caps, the
 * newest-first order and the recovery from a stored value that is not valid JSON. Each test clears
 * the store first.
 */
package com.example

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.example.data.DownloadRecord
import com.example.data.EtfastPreferencesRepository
import com.example.data.etfastDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EtfastPreferencesRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val repository = EtfastPreferencesRepository(context)

    @Test
    fun listsKeepTheNewestUpToTheirCapsAndRevisitsMoveUp() = runBlocking {
        context.etfastDataStore.edit { it.clear() }
        // Recording 41 pages against a cap of 40 drops the oldest. Revisiting page 5 moves it to
        // the front without a second entry, and about:blank is not recorded, so the list starts 5,
        // 41.
        for (i in 1..41) repository.recordHistory("Page $i", "https://nexora.example/$i")
        repository.recordHistory("Again", "https://nexora.example/5")
        repository.recordHistory("Blank", "about:blank")
        val history = repository.historyFlow.first()
        assertEquals(40, history.size)
        assertEquals(listOf("https://nexora.example/5", "https://nexora.example/41"), history.take(2).map { it.url })
        assertEquals(1, history.count { it.url == "https://nexora.example/5" })

        for (i in 1..51) repository.toggleBookmark("Item $i", "https://nexora.example/item/$i")
        val bookmarks = repository.bookmarksFlow.first()
        // Bookmarks cap at 50 and downloads at 30, both newest first, so Item 51 and id 31 lead
        // their lists.
        assertEquals(50 to "Item 51", bookmarks.size to bookmarks.first().title)

        for (i in 1..31L) repository.addDownloadRecord(DownloadRecord(i, "f$i", "https://nexora.example/f$i", "*/*", i))
        assertEquals(30 to 31L, repository.downloadsFlow.first().let { it.size to it.first().id })
    }

    @Test
    fun malformedStoredListReadsAsEmptyAndIsReplacedOnNextEdit() = runBlocking {
        // A bookmark value that cannot be parsed reads as an empty list, and the next toggle
        // writes a valid list over it.
        context.etfastDataStore.edit { it.clear(); it[stringPreferencesKey("saved_bookmarks_json")] = "{not json" }
        assertEquals(emptyList<Any>(), repository.bookmarksFlow.first())
        repository.toggleBookmark("Shoes", "https://nexora.example/shoes")
        assertEquals(listOf("Shoes"), repository.bookmarksFlow.first().map { it.title })
    }
}
