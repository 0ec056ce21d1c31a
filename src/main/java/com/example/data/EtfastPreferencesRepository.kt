/*
 * Persists a browser's bookmarks, navigation history, download records, desktop-mode flag and last
 * visited URL in a preferences DataStore reached through context.etfastDataStore. Each of the
 * three lists is stored as a single JSON array string. The flows parse that string on every
 * emission. Each list-changing method reads, changes and rewrites the string inside one edit
 * transaction. New entries go first and each list is cut with take, so the oldest entries fall off
 * the end.
 */
package com.example.data

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callers collect the flows and call the suspend methods from a coroutine. Every member shares the
 * same DataStore, so a write through any method makes each flow map the new preferences again.
 */
class EtfastPreferencesRepository(private val context: Context) {

    companion object {
        private val KEY_BOOKMARKS = stringPreferencesKey("saved_bookmarks_json")
        private val KEY_HISTORY = stringPreferencesKey("navigation_history_json")
        private val KEY_DOWNLOADS = stringPreferencesKey("downloads_json")
        private val KEY_DESKTOP_MODE = booleanPreferencesKey("desktop_mode")
        private val KEY_LAST_URL = stringPreferencesKey("last_visited_url")

        /**
         * Used as the fallback for lastVisitedUrlFlow and as the url given to parsed bookmark or
         * history entries that lack one.
         */
        const val HOME_URL = "https://home-portal.example"
    }

    /**
     * Re-parses the whole JSON string whenever the preferences change, even when only another key
     * changed.
     */
    val bookmarksFlow: Flow<List<BookmarkItem>> = context.etfastDataStore.data.map { prefs ->
        val jsonStr = prefs[KEY_BOOKMARKS] ?: ""
        parseBookmarks(jsonStr)
    }

    val historyFlow: Flow<List<HistoryItem>> = context.etfastDataStore.data.map { prefs ->
        val jsonStr = prefs[KEY_HISTORY] ?: ""
        parseHistory(jsonStr)
    }

    val downloadsFlow: Flow<List<DownloadRecord>> = context.etfastDataStore.data.map { prefs ->
        val jsonStr = prefs[KEY_DOWNLOADS] ?: ""
        parseDownloads(jsonStr)
    }

    val isDesktopModeFlow: Flow<Boolean> = context.etfastDataStore.data.map { prefs ->
        prefs[KEY_DESKTOP_MODE] ?: false
    }

    /**
     * Emits HOME_URL until recordHistory stores a page from the home site.
     */
    val lastVisitedUrlFlow: Flow<String> = context.etfastDataStore.data.map { prefs ->
        prefs[KEY_LAST_URL] ?: HOME_URL
    }

    /**
     * Adds the page as the first bookmark, or removes it if a matching bookmark exists, so a
     * second call with the same URL removes it again.
     */
    suspend fun toggleBookmark(title: String, url: String) {
        // URLs are compared trimmed, without a trailing slash and case-insensitively
        val normalizedUrl = url.trim().removeSuffix("/")
        context.etfastDataStore.edit { prefs ->
            val currentStr = prefs[KEY_BOOKMARKS] ?: ""
            val currentList = parseBookmarks(currentStr).toMutableList()

            // Only the first match is removed; any further matching entries stay.
            val existingIndex = currentList.indexOfFirst { it.url.trim().removeSuffix("/").equals(normalizedUrl, ignoreCase = true) }
            if (existingIndex >= 0) {
                currentList.removeAt(existingIndex)
            } else {
                // The stored url is the caller's raw url, not the normalized form, and a blank
                // title is replaced by a fixed default.
                currentList.add(0, BookmarkItem(
                    title = title.ifBlank { "ETFAST Page" },
                    url = url,
                    timestamp = System.currentTimeMillis()
                ))
            }

            // The cap applies after the insert: with 50 saved, adding one makes 51 and take(50)
            // drops the oldest, last entry.
            prefs[KEY_BOOKMARKS] = serializeBookmarks(currentList.take(50))
        }
    }

    /**
     * Unlike toggleBookmark, this removes every matching entry and never adds one; with no match
     * the list is rewritten unchanged and uncapped.
     */
    suspend fun removeBookmark(url: String) {
        val normalizedUrl = url.trim().removeSuffix("/")
        context.etfastDataStore.edit { prefs ->
            val currentStr = prefs[KEY_BOOKMARKS] ?: ""
            val currentList = parseBookmarks(currentStr).filterNot {
                it.url.trim().removeSuffix("/").equals(normalizedUrl, ignoreCase = true)
            }
            prefs[KEY_BOOKMARKS] = serializeBookmarks(currentList)
        }
    }

    suspend fun recordHistory(title: String, url: String) {
        // Blank URLs and about: pages are never recorded and never change the last visited URL.
        if (url.isBlank() || url.startsWith("about:")) return

        val normalizedUrl = url.trim()
        context.etfastDataStore.edit { prefs ->
            val currentStr = prefs[KEY_HISTORY] ?: ""
            // Dropping earlier entries for the same URL moves a revisited page to the top instead
            // of duplicating it. Matching ignores case but, unlike bookmarks, keeps a trailing
            // slash, so a URL with and without a final slash gives two entries.
            val historyList = parseHistory(currentStr).filterNot {
                it.url.equals(normalizedUrl, ignoreCase = true)
            }.toMutableList()

            historyList.add(0, HistoryItem(
                title = title.ifBlank { "ETFAST" },
                url = normalizedUrl,
                timestamp = System.currentTimeMillis()
            ))

            // Keeps only the 40 newest visits.
            prefs[KEY_HISTORY] = serializeHistory(historyList.take(40))

            // Only pages of the home site are remembered as the last visited URL
            val host = Uri.parse(normalizedUrl).host.orEmpty()
            // Matches the home host itself or any subdomain. The leading dot in the suffix keeps a
            // host that merely ends with the same letters from matching.
            if (host.equals("home-portal.example", ignoreCase = true) || host.endsWith(".home-portal.example", ignoreCase = true)) {
                prefs[KEY_LAST_URL] = normalizedUrl
            }
        }
    }

    /**
     * Writes an empty JSON array rather than removing the key, and parseHistory reads it as an
     * empty list. The last visited URL is left unchanged.
     */
    suspend fun clearHistory() {
        context.etfastDataStore.edit { prefs ->
            prefs[KEY_HISTORY] = "[]"
        }
    }

    /**
     * There is no duplicate check, so a record added twice is kept twice, newest first, and only
     * the 30 newest survive.
     */
    suspend fun addDownloadRecord(record: DownloadRecord) {
        context.etfastDataStore.edit { prefs ->
            val currentStr = prefs[KEY_DOWNLOADS] ?: ""
            val list = parseDownloads(currentStr).toMutableList()
            list.add(0, record)
            prefs[KEY_DOWNLOADS] = serializeDownloads(list.take(30))
        }
    }

    suspend fun setDesktopMode(enabled: Boolean) {
        context.etfastDataStore.edit { prefs ->
            prefs[KEY_DESKTOP_MODE] = enabled
        }
    }

    private fun parseBookmarks(jsonString: String): List<BookmarkItem> {
        if (jsonString.isBlank()) return emptyList()
        // Any parse error, including an element that is not an object, discards the whole list
        // rather than the bad entry, so the next write replaces the stored string. Fields missing
        // from an object fall back to defaults.
        return try {
            val arr = JSONArray(jsonString)
            val list = mutableListOf<BookmarkItem>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    BookmarkItem(
                        title = obj.optString("title", "ETFAST"),
                        url = obj.optString("url", HOME_URL),
                        timestamp = obj.optLong("timestamp", 0L)
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Writes the same three keys that parseBookmarks reads, so a round trip keeps every field.
     */
    private fun serializeBookmarks(items: List<BookmarkItem>): String {
        val arr = JSONArray()
        for (item in items) {
            val obj = JSONObject()
            obj.put("title", item.title)
            obj.put("url", item.url)
            obj.put("timestamp", item.timestamp)
            arr.put(obj)
        }
        return arr.toString()
    }

    private fun parseHistory(jsonString: String): List<HistoryItem> {
        if (jsonString.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(jsonString)
            val list = mutableListOf<HistoryItem>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    HistoryItem(
                        title = obj.optString("title", "ETFAST"),
                        url = obj.optString("url", HOME_URL),
                        timestamp = obj.optLong("timestamp", 0L)
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun serializeHistory(items: List<HistoryItem>): String {
        val arr = JSONArray()
        for (item in items) {
            val obj = JSONObject()
            obj.put("title", item.title)
            obj.put("url", item.url)
            obj.put("timestamp", item.timestamp)
            arr.put(obj)
        }
        return arr.toString()
    }

    /**
     * A missing id or timestamp reads back as 0, and a missing url reads back as an empty string.
     */
    private fun parseDownloads(jsonString: String): List<DownloadRecord> {
        if (jsonString.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(jsonString)
            val list = mutableListOf<DownloadRecord>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    DownloadRecord(
                        id = obj.optLong("id", 0L),
                        fileName = obj.optString("fileName", "download"),
                        url = obj.optString("url", ""),
                        mimeType = obj.optString("mimeType", "*/*"),
                        timestamp = obj.optLong("timestamp", 0L)
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Key names must match parseDownloads; renaming one side makes stored values read back as
     * their defaults.
     */
    private fun serializeDownloads(items: List<DownloadRecord>): String {
        val arr = JSONArray()
        for (item in items) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("fileName", item.fileName)
            obj.put("url", item.url)
            obj.put("mimeType", item.mimeType)
            obj.put("timestamp", item.timestamp)
            arr.put(obj)
        }
        return arr.toString()
    }
}
