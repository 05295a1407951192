package com.apps.hindi.economy.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.apps.hindi.economy.reader.data.PageVO
import com.apps.hindi.economy.reader.utils.RenderingEngine

/**
 * One reader page; draws its page through the engine. Nothing is drawn until both are set.
 */
class PaperView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var engine: RenderingEngine? = null
    var page: PageVO?            = null
    var pageIndex: Int           = 0
    var totalPages: Int          = 0

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val currentPage = page ?: return
        engine?.render(canvas, currentPage, pageIndex, totalPages)
    }
}
