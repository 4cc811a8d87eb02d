/*
 * Draws a back arrow from three strokes that scale with the view's size, and redraws whenever the
 * colour changes.
 */
package com.talratia.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A back arrow drawn in [color]. */
class BackArrowCanvas(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }

    var color = Color.BLUE
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        paint.color = color
        val w = width.toFloat()
        val h = height.toFloat()
        // The shaft runs from 20% to 80% of the width at mid-height, and the barbs run from its
        // left end to half the width at 30% and 70% of the height; in a 100×100 view they end at
        // (50, 30) and (50, 70).
        canvas.drawLine(w * 0.2f, h / 2, w * 0.8f, h / 2, paint)
        canvas.drawLine(w * 0.2f, h / 2, w / 2, h * 0.3f, paint)
        canvas.drawLine(w * 0.2f, h / 2, w / 2, h * 0.7f, paint)
    }
}
