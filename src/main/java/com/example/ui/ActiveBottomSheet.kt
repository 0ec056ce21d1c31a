/*
 * Lists which bottom sheet is open; NONE means no sheet is shown.
 */
package com.example.ui

enum class ActiveBottomSheet {
    NONE, BOOKMARKS_AND_HISTORY, DOWNLOADS
}
