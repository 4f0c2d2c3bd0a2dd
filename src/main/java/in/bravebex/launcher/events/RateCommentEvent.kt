/*
 * Immutable event carrying the rating comment text that CommentDialogueFragment posts on
 * dismissal.
 */
package `in`.bravebex.launcher.events

class RateCommentEvent(private val message: String) {

    fun getMessage() = message
}
