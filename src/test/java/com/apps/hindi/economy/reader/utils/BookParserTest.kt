/*
 * Tests how the book parser loads and paginates a chapter. The load helper builds a parser over
 * the app's assets and loads one chapter with fixed measurements. pagination writes a two-chapter
 * file, loads chapter 1 from it and checks every page against the text sizes per type. missing
 * loads packaged and plain files and expects null for any chapter or file that is absent.
 */
package com.apps.hindi.economy.reader.utils

import android.graphics.Paint
import com.apps.hindi.economy.AppTest
import com.apps.hindi.economy.CommandType.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class BookParserTest : AppTest() {

    private fun load(file: String, packaged: Boolean, chapter: Int, paint: Paint = Paint()) =
        BookParser(file, "", app.assets).loadChapter(packaged, chapter, paint, 150f, 200f, 10f, 20f, 16f, 12f, 8f)

    /** Pages fit the box and lines the width, a paragraph runs on, title/desc on page 1, the heading on each, h1–h3. */
    @Test
    fun pagination() {
        val words = (1..120).joinToString(" ") { "word$it" }
        val file = File(app.filesDir, "s.bml")
        file.writeText("~~chapter~~1\n~~title~~Title\n~~heading~~Head\n~~desc~~Desc\n~~h1~~One\n~~h2~~Two\n~~h3~~Three\n$words\n~~chapter~~2\n~~title~~Next\n")
        val paint = Paint()
        // Text size for each command type. The height check adds 8 per command, so a heading and
        // five paragraphs sum to (10+8)+5×(12+8)=118, which is within 200.
        val size = mapOf(ChapterPageHeading to 10f, ChapterTitle to 20f, ChapterDesc to 12f, Header1 to 16f, Header2 to 16f, Header3 to 16f, Paragraph to 12f, NewLine to 0f)
        val pages = load(file.path, false, 1, paint)!!.pages
        assertTrue(pages.size > 2)
        pages.forEachIndexed { i, p ->
            assertEquals(ChapterPageHeading to "Head", p.commands[0].run { type to script })
            assertTrue(p.commands.sumOf { size[it.type]!! + 8.0 } <= 200)
            p.commands.forEach { paint.textSize = size[it.type]!!; assertTrue(paint.measureText(it.script.trim()) <= 150f) }
            assertEquals(i == 0, p.commands.any { it.type == ChapterTitle || it.type == ChapterDesc })
            // After the first page, each page opens with the heading and then paragraph text, so
            // the 120 words carry across pages.
            if (i > 0) assertEquals(Paragraph, p.commands[1].type)
        }
        val all = pages.flatMap { it.commands }
        assertEquals(listOf(Header1 to "One", Header2 to "Two", Header3 to "Three"),
            all.filter { it.type in listOf(Header1, Header2, Header3) }.map { it.type to it.script })
        // Paragraph scripts are joined with no separator, so the spaces between words must be kept
        // in the scripts.
        assertEquals(words, all.filter { it.type == Paragraph }.joinToString("") { it.script }.trim())
        // Chapter 2's title must not appear in chapter 1.
        assertTrue(all.none { it.script == "Next" })
    }

    /** A missing chapter or section file gives null. */
    @Test
    fun missing() {
        // The packaged section2 has a chapter 2 but no chapter 3.
        assertNotNull(load("section2.bml", true, 2))
        assertNull(load("section2.bml", true, 3))
        assertNull(load("section9.bml", true, 1))
        assertNull(load("/nowhere/section1.bml", false, 1))
    }
}
