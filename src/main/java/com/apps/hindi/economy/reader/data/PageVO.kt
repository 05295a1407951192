package com.apps.hindi.economy.reader.data

import android.graphics.Bitmap

/**
 * One laid-out page: its commands top-down, and the images the engine decoded for them (one entry
 * per Image command, in order, null when it could not be decoded). The cache is cleared on every
 * colour or layout change and refilled on the next draw.
 */
class PageVO {

    val commands: MutableList<CommandVO> = ArrayList()
    val graphicElements: MutableList<Bitmap?> = ArrayList()
}
