package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

/**
 * A one-line TextView that shrinks its text size until the text fits its width (down to
 * [minTextSizePx]), and grows it back up to the size it was given.
 */
class TextFitTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    private val maxTextSizePx: Float = textSize
    var minTextSizePx: Float = 8 * resources.displayMetrics.scaledDensity

    init {
        maxLines = 1
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw) fit(w)
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        fit(width)
    }

    private fun fit(viewWidth: Int) {
        val available = viewWidth - paddingLeft - paddingRight
        if (available <= 0) return
        val value = text?.toString() ?: return
        val measure = android.graphics.Paint(paint)
        var size = maxTextSizePx
        measure.textSize = size
        while (size > minTextSizePx && measure.measureText(value) > available) {
            size -= 1f
            measure.textSize = size
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
