package com.apps.hindi.economy.reader.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.apps.hindi.economy.CommandType
import com.apps.hindi.economy.reader.data.PageVO

/**
 * Draws pages laid out by BookParser, top-down with the same line heights: a text line is its text
 * size plus the line spacing, a NewLine gap the line spacing, an image its height scaled to the
 * page width. Page heading, image copyright and page number use the second colour.
 */
class RenderingEngine(private val paint: Paint,
                      private val lineSpacing: Float,
                      private val titleFontSize: Float,
                      private val headerFontSize: Float,
                      private val fontSize: Float,
                      private val pageHeadingFontSize: Float,
                      private val width: Float,
                      private var fontColor: Int,
                      private var secondColor: Int,
                      private val leftMargin: Float,
                      private val topMargin: Float,
                      private val hasImages: Boolean) {

    fun setFontColor(fontColor: Int, secondColor: Int) {
        this.fontColor   = fontColor
        this.secondColor = secondColor
    }

    /** Draws the page and, centred at the bottom of the canvas, "pageIndex / totalPages". */
    fun render(canvas: Canvas, page: PageVO, pageIndex: Int, totalPages: Int) {
        val images = loadImages(page)
        var imageIndex = 0
        var y = topMargin

        for (command in page.commands) {
            when (command.type) {
                CommandType.NewLine -> y += lineSpacing
                CommandType.Image -> images.getOrNull(imageIndex++)?.let { bitmap ->
                    val height = bitmap.height * width / bitmap.width
                    canvas.drawBitmap(bitmap, null, RectF(leftMargin, y, leftMargin + width, y + height), paint)
                    y += height
                }
                else -> {
                    val size = textSizeOf(command.type, pageHeadingFontSize, titleFontSize, headerFontSize, fontSize)
                    paint.textSize = size
                    paint.color = if (command.type == CommandType.ChapterPageHeading || command.type == CommandType.ImageCR) {
                        secondColor
                    } else {
                        fontColor
                    }
                    // The baseline sits one text size below the line's top.
                    canvas.drawText(command.script, leftMargin, y + size, paint)
                    y += size + lineSpacing
                }
            }
        }

        val pageNumber = "$pageIndex / $totalPages"
        paint.textSize = pageHeadingFontSize
        paint.color    = secondColor
        canvas.drawText(pageNumber, leftMargin + (width - paint.measureText(pageNumber)) / 2,
            canvas.height - 0.5f * pageHeadingFontSize, paint)
    }

    /** Decodes the page's images once (the Image scripts are file paths) into its cache. */
    private fun loadImages(page: PageVO): List<Bitmap?> {
        if (hasImages && page.graphicElements.isEmpty()) {
            page.commands.filter { it.type == CommandType.Image }.forEach {
                page.graphicElements.add(BitmapFactory.decodeFile(it.script))
            }
        }
        return page.graphicElements
    }
}
