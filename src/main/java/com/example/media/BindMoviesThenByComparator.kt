/*
 * Uses the primary comparator, breaking its ties by natural String order, so tied items must be
 * Strings.
 */
package com.example.media

import java.util.Comparator

class BindMoviesThenByComparator<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = primary.compare(a, b)
        return if (c != 0) c
        else compareValues(a as String, b as String)
    }
}
