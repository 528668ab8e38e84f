package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.MotionEvent
import android.view.View

/**
 * Gives a view a pressed look and a click action: while pressed, [pressedColor] lies over the
 * view's background, or over [bgColor] in its place unless that is transparent (the idle
 * background stays the view's own). A click runs [action] then [listener] (callers pass one or
 * the other; a trailing lambda is [listener]).
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setTouchEffect(
    pressedColor: Int = Color.argb(117, 0, 0, 0),
    bgColor: Int = Color.TRANSPARENT,
    action: ((View) -> Unit)? = null,
    listener: ((View) -> Unit)? = null
) {
    var normal: Drawable? = null
    var pressed = false
    setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (!pressed) {
                pressed = true
                normal = v.background
                val overlay = ColorDrawable(pressedColor)
                val under = if (bgColor != Color.TRANSPARENT) ColorDrawable(bgColor) else normal
                v.background = under?.let { LayerDrawable(arrayOf(it, overlay)) } ?: overlay
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pressed) {
                pressed = false
                v.background = normal
            }
        }
        // Not consumed: the view's own handling turns the touch into a click.
        false
    }
    setOnClickListener { v ->
        action?.invoke(v)
        listener?.invoke(v)
    }
}
