package com.apps.hindi.economy.reader.utils

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import android.graphics.Paint
import com.apps.hindi.economy.CommandType
import com.apps.hindi.economy.reader.data.BMLChapter
import com.apps.hindi.economy.reader.data.BMLHeader
import com.apps.hindi.economy.reader.data.BMLImg
import com.apps.hindi.economy.reader.data.BMLPara
import com.apps.hindi.economy.reader.data.BMLParaNewLine
import com.apps.hindi.economy.reader.data.ChapterVO
import com.apps.hindi.economy.reader.data.CommandVO
import com.apps.hindi.economy.reader.data.PageVO
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.IdentityHashMap

/**
 * Text size a line of [type] is measured and drawn with. Its line height is this size plus the
 * line spacing. The parser and the RenderingEngine both use it, so layout and drawing agree.
 */
internal fun textSizeOf(type: CommandType, pageHeadingFontSize: Float, titleFontSize: Float,
                        headerFontSize: Float, fontSize: Float): Float = when (type) {
    CommandType.ChapterTitle -> titleFontSize
    CommandType.Header1, CommandType.Header2, CommandType.Header3 -> headerFontSize
    CommandType.ChapterPageHeading, CommandType.ImageCR -> pageHeadingFontSize
    else -> fontSize
}

/**
 * Reads one chapter of a section file (.bml) and lays it out into pages of laid-out lines.
 * assetFile is an asset name for a packaged book, else a file path; images are looked up in
 * assetFolderPath (or the assets for a packaged book).
 */
class BookParser(private val assetFile: String, private val assetFolderPath: String, private val assets: AssetManager) {

    /** Level of each header read; BMLHeader itself does not keep it. */
    private val headerLevels = IdentityHashMap<BMLHeader, CommandType>()

    /**
     * Returns the chapter's pages, or null when the file or the chapter is missing. A paragraph
     * gap is a NewLine command as tall as the line spacing; an Image command is as tall as the
     * picture scaled to the page width.
     */
    fun loadChapter(isPackaged: Boolean, chapterId: Int, paint: Paint, width: Float, height: Float,
                    pageHeadingFontSize: Float, titleFontSize: Float, headerFontSize: Float,
                    fontSize: Float, lineSpacing: Float): ChapterVO? {
        val bml = readChapter(isPackaged, chapterId) ?: return null

        fun wrap(type: CommandType, text: String): List<String> =
            wrapText(paint, text, textSizeOf(type, pageHeadingFontSize, titleFontSize, headerFontSize, fontSize), width)

        val chapterVO       = ChapterVO()
        val headingLines    = if (bml.pageHeading.isEmpty()) emptyList() else wrap(CommandType.ChapterPageHeading, bml.pageHeading)
        val headingHeight   = headingLines.size * (pageHeadingFontSize + lineSpacing)
        lateinit var page: PageVO
        var y = 0f

        // Every page starts with the running page heading, if the chapter has one.
        fun newPage() {
            page = PageVO()
            chapterVO.pages.add(page)
            headingLines.forEach { page.commands.add(CommandVO(CommandType.ChapterPageHeading, it)) }
            y = headingHeight
        }

        fun add(type: CommandType, script: String, lineHeight: Float) {
            if (y + lineHeight > height && y > headingHeight) newPage()
            page.commands.add(CommandVO(type, script))
            y += lineHeight
        }

        // Paragraph lines keep a trailing space, so a page's lines join back into readable text.
        fun addText(type: CommandType, text: String, trailing: String = "") {
            val lineHeight = textSizeOf(type, pageHeadingFontSize, titleFontSize, headerFontSize, fontSize) + lineSpacing
            wrap(type, text).forEach { add(type, it + trailing, lineHeight) }
        }

        // No gap at the top of a page, nor one that would not fit.
        fun addGap() {
            if (y > headingHeight && y + lineSpacing <= height) add(CommandType.NewLine, "", lineSpacing)
        }

        newPage()
        if (bml.title.isNotEmpty()) addText(CommandType.ChapterTitle, bml.title)
        if (bml.description.isNotEmpty()) addText(CommandType.ChapterDesc, bml.description)

        for (tag in bml.contents) {
            when (tag) {
                is BMLParaNewLine -> addText(CommandType.Paragraph, tag.script, " ")
                is BMLPara -> {
                    addGap()
                    addText(CommandType.Paragraph, tag.script, " ")
                }
                is BMLHeader -> {
                    addGap()
                    addText(headerLevels[tag] ?: CommandType.Header1, tag.script)
                }
                is BMLImg -> {
                    val scaledHeight = imageHeight(isPackaged, tag.imgUrl, width)
                    if (scaledHeight > 0f) add(CommandType.Image, assetFolderPath + tag.imgUrl, scaledHeight)
                    if (tag.copyRightReference.isNotEmpty()) addText(CommandType.ImageCR, tag.copyRightReference)
                }
            }
        }
        return chapterVO
    }

    /** Collects the lines between "~~chapter~~chapterId" and the next chapter marker. */
    private fun readChapter(isPackaged: Boolean, chapterId: Int): BMLChapter? {
        val lines = try {
            openStream(isPackaged, assetFile).bufferedReader().use { it.readLines() }
        } catch (e: IOException) {
            return null
        }

        var chapter: BMLChapter? = null
        for (rawLine in lines) {
            val line = rawLine.trim()
            if (line.startsWith("~~chapter~~")) {
                if (chapter != null) break
                if (line.split("~~")[2].trim().toIntOrNull() == chapterId) chapter = BMLChapter(chapterId)
                continue
            }
            if (chapter == null || line.isEmpty()) continue
            if (!line.startsWith("~~")) {
                chapter.contents.add(BMLPara(line))
                continue
            }

            // "~~tag~~value" splits into "", tag, value (and the copyright for an image).
            val parts = line.split("~~")
            val value = parts.getOrElse(2) { "" }.trim()
            when (val tag = parts[1]) {
                "title"     -> chapter.title = value
                "heading"   -> chapter.pageHeading = value
                "desc"      -> chapter.description = value
                "newline"   -> chapter.contents.add(BMLParaNewLine(value))
                "h1", "h2", "h3" -> {
                    val header = BMLHeader(value)
                    headerLevels[header] = when (tag) {
                        "h1" -> CommandType.Header1
                        "h2" -> CommandType.Header2
                        else -> CommandType.Header3
                    }
                    chapter.contents.add(header)
                }
                "img"       -> chapter.contents.add(BMLImg(value, parts.getOrElse(3) { "" }.trim()))
            }
        }
        return chapter
    }

    private fun openStream(isPackaged: Boolean, name: String): InputStream =
        if (isPackaged) assets.open(name) else File(name).inputStream()

    /** Height of the picture scaled to the page width, or 0 when it cannot be read. */
    private fun imageHeight(isPackaged: Boolean, imgName: String, width: Float): Float {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            openStream(isPackaged, if (isPackaged) imgName else assetFolderPath + imgName).use {
                BitmapFactory.decodeStream(it, null, options)
            }
        } catch (e: IOException) {
            return 0f
        }
        return if (options.outWidth > 0) options.outHeight * width / options.outWidth else 0f
    }

    /** Greedy word wrap: words are added to a line while it still fits the width. */
    private fun wrapText(paint: Paint, text: String, size: Float, width: Float): List<String> {
        paint.textSize = size
        val lines = ArrayList<String>()
        var line = ""
        text.split(Regex("\\s+")).filter { it.isNotEmpty() }.forEach { word ->
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (line.isNotEmpty() && paint.measureText(candidate) > width) {
                lines.add(line)
                line = word
            } else {
                line = candidate
            }
        }
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }
}
