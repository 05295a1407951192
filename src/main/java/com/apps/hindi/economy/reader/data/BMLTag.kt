/*
 * The open base of the BML tag types, holding one mutable script string.
 */
package com.apps.hindi.economy.reader.data

open class BMLTag(var script: String)
