/*
 * Orders items equal to "Algemeen" after all others; the rest tie.
 */
package com.example.media

import java.util.Comparator

class AlgemeenLastComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(if (a == "Algemeen") 1 else 0, if (b == "Algemeen") 1 else 0)
}
