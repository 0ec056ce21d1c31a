package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.ui.EtfastMainScreen
import com.example.ui.EtfastViewModel
import com.example.ui.theme.EtfastTheme

class MainActivity : ComponentActivity() {

    private val viewModel: EtfastViewModel by viewModels()

    // The screen's deep-link effect reruns whenever a new intent brings another link.
    private var deepLinkUrl by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deepLinkUrl = intent?.dataString
        setContent {
            EtfastTheme {
                EtfastMainScreen(viewModel, initialDeepLinkUrl = deepLinkUrl)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deepLinkUrl = intent.dataString
    }
}
