/*
 * Reading page colour themes, each with a stored int; of returns null for unknown values.
 */
package com.apps.hindi.economy

enum class PageLayout(val value: Int) {
    Day(0),
    Night(1),
    Sepia(2),
    DarkGrey(3),
    LiteGrey(4),
    Green(5),
    ClassicPaper(6);

    companion object {
        fun of(value: Int) = values().find { it.value == value }
    }

}
