/*
 * Names the command kinds: titles, paragraphs, headers, images and line breaks.
 */
package com.apps.hindi.economy

enum class CommandType{
    ChapterTitle,
    ChapterPageHeading,
    ChapterDesc,
    Paragraph,
    Header1,
    Header2,
    Header3,
    Image,
    ImageCR,
    NewLine
}
