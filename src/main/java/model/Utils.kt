/*
 * Small helpers: a tint list of a single colour and the fixed search radius.
 */
package model

import android.content.res.ColorStateList

object Utils {
    fun tintList(color: Int): ColorStateList = ColorStateList.valueOf(color)

    /** Stores are searched within this many km of the search location. */
    fun searchRadius() = 25.0
}
