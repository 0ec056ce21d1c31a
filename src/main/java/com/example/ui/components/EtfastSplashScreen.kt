/*
 * Draws a full-screen splash overlay that fades in and out with the visible flag. It shows a
 * splash image whose sizing depends on screen orientation, and a load-progress bar pinned near the
 * bottom. The progress value is read from a lambda that is rebuilt only when loadProgress changes.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.EtfastEmerald

@Composable
fun EtfastSplashScreen(
    visible: Boolean,
    loadProgress: Int,
    modifier: Modifier = Modifier
) {
    // Fade-in takes 200 ms and fade-out 450 ms, so the splash stays on screen briefly after
    // visible turns false.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(200)),
        exit = fadeOut(animationSpec = tween(450))
    ) {
        // BoxWithConstraints supplies maxWidth and maxHeight, which the orientation check below
        // uses.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF001B6E))
                .testTag("splash_screen"),
            contentAlignment = Alignment.Center
        ) {
            // A square area counts as portrait. For example, 400x800 is portrait and 800x400 is
            // landscape.
            val portrait = maxHeight >= maxWidth

            // In portrait the image is cropped to fill the whole screen. In landscape it fits the
            // full height, and the blue background shows on the sides.
            Image(
                painter = painterResource(R.drawable.img_etfast_splash),
                contentDescription = stringResource(R.string.app_name),
                modifier = if (portrait) Modifier.fillMaxSize() else Modifier.fillMaxHeight(),
                contentScale = if (portrait) ContentScale.Crop else ContentScale.Fit
            )

            // Navigation-bar insets keep the bar above the system navigation, with 24 dp more
            // added below it.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Progress is clamped to 15..100 percent
                val progress = remember(loadProgress) {
                    { loadProgress.coerceIn(15, 100).toFloat() / 100f }
                }
                // Progress is scaled by dividing the clamped percent by 100. For example,
                // loadProgress 5 gives 0.15, 60 gives 0.6, and 150 gives 1.0.
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .width(200.dp)
                        .height(5.dp)
                        .clip(CircleShape),
                    color = EtfastEmerald,
                    trackColor = Color.White.copy(alpha = 0.22f)
                )
            }
        }
    }
}
