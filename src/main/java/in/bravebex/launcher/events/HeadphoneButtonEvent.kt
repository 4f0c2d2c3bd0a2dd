/*
 * Immutable event value pairing a headphone button broadcast's action with its key event's action
 * (KeyEvent.ACTION_DOWN or ACTION_UP).
 */
package `in`.bravebex.launcher.events

class HeadphoneButtonEvent(
    val action: String,
    val keyAction: Int
)
