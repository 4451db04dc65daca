/*
 * Shared Compose animation specs: fast() is a 160 ms tween and screen() a 200 ms tween, each with
 * its own cubic-bezier easing.
 */
package app.sinfiltro.nativeapp.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween

object SinFiltroMotion {
    val FastEasing = CubicBezierEasing(0.20f, 0.80f, 0.25f, 1.00f)
    val SmoothEasing = CubicBezierEasing(0.22f, 0.72f, 0.24f, 1.00f)

    /**
     * Generic over T, so one spec can animate any value type, such as Float or Color.
     */
    fun <T> fast(): FiniteAnimationSpec<T> = tween(
        durationMillis = 160,
        easing = FastEasing,
    )

    fun <T> screen(): FiniteAnimationSpec<T> = tween(
        durationMillis = 200,
        easing = SmoothEasing,
    )
}
