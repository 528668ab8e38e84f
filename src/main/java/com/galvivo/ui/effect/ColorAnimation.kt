package com.galvivo.ui.effect

import android.animation.ValueAnimator
import android.view.View
import android.widget.TextView

/**
 * Fades a view's colour between two values: a TextView's text colour, any other view's
 * background colour. [startChangeAnimation] goes from [fromColor] to [toColor],
 * [startReverseAnimation] back; starting one stops the other where it stands.
 */
class ColorAnimation(
    private val view: View,
    private val fromColor: Int,
    private val toColor: Int,
    private val durationMs: Long
) {
    private var animator: ValueAnimator? = null
    private var current: Int = fromColor

    fun startChangeAnimation() = animateTo(toColor)

    fun startReverseAnimation() = animateTo(fromColor)

    private fun animateTo(target: Int) {
        animator?.cancel()
        animator = ValueAnimator.ofArgb(current, target).apply {
            duration = durationMs
            addUpdateListener {
                current = it.animatedValue as Int
                apply(current)
            }
            start()
        }
    }

    private fun apply(color: Int) {
        if (view is TextView) view.setTextColor(color) else view.setBackgroundColor(color)
    }
}
