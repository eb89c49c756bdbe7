/*
 * Draws one line of text onto an Android Canvas, using a bitmap just large enough for it, and
 * uploads that bitmap to the given Texture. The font size stays on the shared paint between calls.
 */
package com.zenvotor.postbox.visualiser.gl

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.zenvotor.postbox.visualiser.app.PostboxGLRenderer
import kotlin.math.ceil

/**
 * Renders white text in PostboxGLRenderer.font into a Bitmap and uploads it to a Texture.
 */
class TextRenderer {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    fun setFontSize(px: Float) {
        paint.textSize = px
    }

    fun render(text: String, tex: Texture) {
        // The typeface is read on every render, so a change to PostboxGLRenderer.font applies to
        // the next text drawn.
        paint.typeface = PostboxGLRenderer.font
        val fm = paint.fontMetrics
        val w = ceil(paint.measureText(text)).toInt().coerceAtLeast(1)
        // The height runs from ascent to descent. Drawing at baseline -ascent puts the tops of the
        // glyphs at row 0. An empty string would give width 0, so each size is raised to at least
        // 1 for createBitmap.
        val h = ceil(fm.descent - fm.ascent).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawText(text, 0f, -fm.ascent, paint)
        tex.allocate(bitmap)
        bitmap.recycle()
    }
}
