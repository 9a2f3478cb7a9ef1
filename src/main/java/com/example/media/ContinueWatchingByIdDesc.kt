/*
 * Orders Movie items by descending id; non-Movie items throw ClassCastException.
 */
package com.example.media

import java.util.Comparator

class ContinueWatchingByIdDesc<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Movie).id, (a as Movie).id)
}
