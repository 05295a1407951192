/*
 * A header tag whose heading text is also its BMLTag script.
 */
package com.apps.hindi.economy.reader.data

data class BMLHeader(var header: String) :BMLTag(header)
