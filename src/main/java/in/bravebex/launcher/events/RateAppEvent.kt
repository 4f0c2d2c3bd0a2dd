/*
 * Immutable event carrying a numeric app rating, read back through getRating.
 */
package `in`.bravebex.launcher.events

class RateAppEvent(private val rating: Int) {

    fun getRating() = rating
}
