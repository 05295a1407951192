/*
 * A paragraph tag for new-line text, which stores that text as its script.
 */
package com.apps.hindi.economy.reader.data

data class BMLParaNewLine(var paraText: String) :BMLTag(paraText)
