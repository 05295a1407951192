/*
 * A paragraph tag whose text is also passed as its script.
 */
package com.apps.hindi.economy.reader.data

data class BMLPara(var paraText: String) :BMLTag(paraText)
