package com.example.data

/**
 * The records that EtfastPreferencesRepository keeps as JSON in DataStore; timestamps are epoch
 * milliseconds.
 */
data class BookmarkItem(
    val title: String,
    val url: String,
    val timestamp: Long
)

data class HistoryItem(
    val title: String,
    val url: String,
    val timestamp: Long
)

/**
 * id is the DownloadManager id of the enqueued request.
 */
data class DownloadRecord(
    val id: Long,
    val fileName: String,
    val url: String,
    val mimeType: String,
    val timestamp: Long
)
