/*
 * Detaches a lifecycle observer and saves cookies when a disposable effect ends.
 */
package com.example.ui

import android.webkit.CookieManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the LifecycleEventObserver when the composable leaves composition and flushes cookies.
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer keeps receiving events after the composable leaves
        // composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Flushing writes in-memory cookies to persistent storage.
        CookieManager.getInstance().flush()
    }
}
