/*
 * Names where the search location came from; stored values are parsed by constant name, so
 * renaming a constant breaks them.
 */
package search

/** Where the search location came from; stored by name. */
enum class LocatorSource {
    MANUAL_ADDRESS,
    MANUAL_LOCATION,
    AUTO_LOCATION;

    fun isSilent() = this == AUTO_LOCATION

    /** The source of a periodic refresh: a location the user asked for is refreshed silently. */
    fun refreshMode() = if (this == MANUAL_LOCATION) AUTO_LOCATION else this

    /** The source of the next start: a silent location is asked for again by the user's choice. */
    fun launchMode() = if (this == AUTO_LOCATION) MANUAL_LOCATION else this
}
