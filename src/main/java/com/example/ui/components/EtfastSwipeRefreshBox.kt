/*
 * Wraps page content in a pull-to-refresh gesture tied to a WebView's scroll position. A pointer
 * loop watches each single-finger press and takes over a downward drag only while the WebView is
 * at its top, moving one shared Animatable offset by damped finger movement. On release past the
 * trigger distance the offset springs to a resting position and onRefresh is called. Otherwise it
 * springs back to zero. A LaunchedEffect keyed on isRefreshing settles the offset when the
 * caller's refresh state changes. The indicator drawn over the content reads that same offset for
 * its position, scale, alpha, colours and arrow rotation.
 */
package com.example.ui.components

import android.webkit.WebView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.example.ui.theme.EtfastCyan
import com.example.ui.theme.EtfastEmerald
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The caller owns isRefreshing: the box only calls onRefresh and never sets the flag back to false
 * itself, so the spinner stays until the caller passes false.
 */
@Composable
fun EtfastSwipeRefreshBox(
    webView: WebView,
    isRefreshing: Boolean,
    enabled: Boolean = true,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // Converted once per density. At density 2.0 the trigger is 176px, the drag cap is 312px and
    // the resting offset is 128px.
    val triggerThresholdPx = remember(density) { with(density) { 88.dp.toPx() } }
    val maxDragPx = remember(density) { with(density) { 156.dp.toPx() } }
    val restingRefreshingOffsetPx = remember(density) { with(density) { 64.dp.toPx() } }

    val coroutineScope = rememberCoroutineScope()
    // The shared offset that both the gesture and the springs write. Animatable calls suspend, so
    // every write from the pointer loop is launched on coroutineScope, and a newer write cancels a
    // running animation.
    val pullOffsetPx = remember { Animatable(0f) }
    // Read by the LaunchedEffect so that a refresh ending mid-drag does not pull the indicator
    // away from the finger.
    var isDraggingPull by remember { mutableStateOf(false) }

    // pointerInput is keyed only on webView, so its coroutine outlives recompositions. These
    // wrappers let it see the latest callback and flags instead of the values captured when it
    // started.
    val currentOnRefresh by rememberUpdatedState(onRefresh)
    val currentEnabled by rememberUpdatedState(enabled)
    val currentIsRefreshing by rememberUpdatedState(isRefreshing)

    // Settle indicator into resting or hidden based on external refresh state changes
    LaunchedEffect(isRefreshing) {
        // The effect restarts on every change of isRefreshing, cancelling the previous settle
        // animation. When a pull already launched the same spring to the resting offset, this call
        // simply replaces it with an identical target.
        if (isRefreshing) {
            pullOffsetPx.animateTo(
                targetValue = restingRefreshingOffsetPx,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessMedium
                )
            )
        } else if (!isDraggingPull) {
            pullOffsetPx.animateTo(
                targetValue = 0f,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                    stiffness = Spring.StiffnessMediumLow
                )
            )
        }
    }

    // The maximum drag is 156/88 ≈ 1.77 of the trigger, so the cap of 1.35 limits the overshoot
    // effects. For example, an offset of 132dp gives 1.5, which is held at 1.35.
    val pullProgress = (pullOffsetPx.value / triggerThresholdPx).coerceIn(0f, 1.35f)

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("swipe_to_refresh_container")
            .pointerInput(webView) {
                // Used as the minimum travel before any direction decision is made.
                val touchSlop = viewConfiguration.touchSlop
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass delivers events to this parent before its children, so
                        // a consumed change reaches the content already consumed.
                        val startEvent = awaitPointerEvent(PointerEventPass.Initial)
                        val firstPointer = startEvent.changes.firstOrNull()
                        // Multi-touch starts, moves of a gesture already under way, a disabled
                        // box or a refresh in progress skip this event, and the loop waits for the
                        // next one.
                        if (
                            firstPointer == null ||
                            !firstPointer.pressed ||
                            firstPointer.previousPressed ||
                            startEvent.changes.size > 1 ||
                            !currentEnabled ||
                            currentIsRefreshing
                        ) {
                            continue
                        }

                        val startX = firstPointer.position.x
                        val startY = firstPointer.position.y

                        // Sampled once at the press. Both the scroll position and
                        // canScrollVertically(-1) must agree that the page is at its top.
                        val gestureEligible = webView.scrollY <= 0 && !webView.canScrollVertically(-1)
                        var hasClaimedPull = false

                        // Follows one gesture until a release or a second finger ends it, or until
                        // the gesture is left to the page.
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)

                            // A second finger abandons the gesture. A claimed pull springs back
                            // with the default spec, and onRefresh is not called.
                            if (event.changes.size > 1) {
                                if (hasClaimedPull) {
                                    isDraggingPull = false
                                    coroutineScope.launch {
                                        pullOffsetPx.animateTo(0f)
                                    }
                                }
                                break
                            }

                            val pointer = event.changes.firstOrNull() ?: break
                            // Release. Only a claimed pull reacts: it refreshes if the offset
                            // reached the trigger, otherwise it springs back.
                            if (!pointer.pressed) {
                                if (hasClaimedPull) {
                                    isDraggingPull = false
                                    // At density 1 the trigger is 88px, so the finger must travel
                                    // about 170px after the claim (170 × 0.52 ≈ 88.4).
                                    if (pullOffsetPx.value >= triggerThresholdPx) {
                                        coroutineScope.launch {
                                            pullOffsetPx.animateTo(
                                                targetValue = restingRefreshingOffsetPx,
                                                animationSpec = spring(
                                                    dampingRatio = Spring.DampingRatioMediumBouncy,
                                                    stiffness = Spring.StiffnessMedium
                                                )
                                            )
                                        }
                                        // Called synchronously on release. The resting animation
                                        // above runs regardless of whether the caller then sets
                                        // isRefreshing.
                                        currentOnRefresh()
                                    } else {
                                        coroutineScope.launch {
                                            pullOffsetPx.animateTo(
                                                targetValue = 0f,
                                                animationSpec = spring(
                                                    dampingRatio = Spring.DampingRatioNoBouncy,
                                                    stiffness = Spring.StiffnessMedium
                                                )
                                            )
                                        }
                                    }
                                }
                                break
                            }

                            val totalDx = pointer.position.x - startX
                            val totalDy = pointer.position.y - startY
                            // The offset grows from per-event deltas rather than from totalDy, so
                            // the travel used to pass the claim threshold adds nothing; only the
                            // claiming event's own delta counts.
                            val frameDeltaY = pointer.position.y - pointer.previousPosition.y

                            // Rechecked on every move. Once the page has scrolled off its top, an
                            // unclaimed gesture is left to the WebView. After a claim this check
                            // no longer matters.
                            val liveAtTop = webView.scrollY <= 0 && !webView.canScrollVertically(-1)
                            if (!liveAtTop && !hasClaimedPull) {
                                break
                            }

                            if (!hasClaimedPull) {
                                // Horizontal swipes and upward scrolls are left to the page
                                val isHorizontalSwipe = abs(totalDx) > touchSlop && abs(totalDx) > abs(totalDy)
                                // An upward move beyond the slop also hands the rest of the
                                // gesture to the page, since the loop breaks.
                                if (isHorizontalSwipe || totalDy < -touchSlop) {
                                    break
                                }
                                // The claim needs downward travel above 1.15 × slop and clear
                                // vertical dominance. With a slop of 8px, totalDy must exceed
                                // 9.2px; with dx = 10px it must also exceed 12px.
                                if (gestureEligible && liveAtTop && totalDy > touchSlop * 1.15f && abs(totalDy) > abs(totalDx) * 1.2f) {
                                    hasClaimedPull = true
                                    isDraggingPull = true
                                }
                            }

                            if (hasClaimedPull) {
                                // Consumed so the content does not also scroll while the pull
                                // moves the indicator.
                                pointer.consume()
                                // Damp finger movement for a resistance-style pull
                                val damped = frameDeltaY * 0.52f
                                // Moving back up lowers the offset, but only to 0. The pull stays
                                // claimed, so further upward motion keeps being consumed rather
                                // than scrolling the page.
                                val nextOffset = (pullOffsetPx.value + damped).coerceIn(0f, maxDragPx)
                                coroutineScope.launch {
                                    pullOffsetPx.snapTo(nextOffset)
                                }
                            }
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        content()

        // Below 6px of pull, the indicator is not composed at all.
        val showIndicator = isRefreshing || pullOffsetPx.value > 6f
        if (showIndicator) {
            // Infinite spinner rotation used while refreshing
            val infiniteTransition = rememberInfiniteTransition(label = "refresh_spin")
            // Created only while the indicator is in composition, so the transition stops when it
            // hides. One full turn takes 850ms.
            val spinRotation by infiniteTransition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(850, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "spin_angle"
            )

            // During a pull, a progress of 0.5 gives 0.775. The cap of 1.35 would give 1.1575,
            // which is held at 1.08.
            val scaleValue = if (isRefreshing) 1f else (0.55f + pullProgress * 0.45f).coerceIn(0.55f, 1.08f)
            // A progress of 0.1 gives 0.125, raised to the 0.2 floor. Full opacity is reached at a
            // progress of 0.8.
            val alphaValue = if (isRefreshing) 1f else (pullProgress * 1.25f).coerceIn(0.2f, 1f)
            val surfaceColor = MaterialTheme.colorScheme.surface
            val indicatorBorder = BorderStroke(
                width = 1.5.dp,
                color = if (pullProgress >= 1f || isRefreshing) EtfastEmerald else EtfastCyan.copy(alpha = 0.45f)
            )

            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset {
                        // Follow the pull offset, starting 48dp above the top edge
                        val yPos = (pullOffsetPx.value - with(density) { 48.dp.toPx() }).roundToInt()
                        IntOffset(x = 0, y = yPos)
                    }
                    .scale(scaleValue)
                    .alpha(alphaValue)
                    .size(46.dp)
                    .testTag("swipe_refresh_indicator"),
                shape = CircleShape,
                color = surfaceColor,
                tonalElevation = 8.dp,
                shadowElevation = 10.dp,
                border = indicatorBorder
            ) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    if (isRefreshing) {
                        // Shown only while the caller reports a refresh. It is rotated by the
                        // infinite spin angle.
                        CircularProgressIndicator(
                            color = EtfastEmerald,
                            strokeWidth = 2.8.dp,
                            modifier = Modifier
                                .size(24.dp)
                                .rotate(spinRotation)
                        )
                    } else {
                        // Arrow rotates with the pull progress
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null,
                            tint = if (pullProgress >= 1f) EtfastEmerald else MaterialTheme.colorScheme.primary,
                            modifier = Modifier
                                .padding(10.dp)
                                .rotate(pullProgress * 220f)
                        )
                    }
                }
            }
        }
    }
}
