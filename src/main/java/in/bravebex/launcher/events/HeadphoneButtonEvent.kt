/*
 * Immutable event value pairing a headphone button action string with a key code.
 */
package `in`.bravebex.launcher.events

class HeadphoneButtonEvent(
    private val action: String,
    private val key: Int
)
