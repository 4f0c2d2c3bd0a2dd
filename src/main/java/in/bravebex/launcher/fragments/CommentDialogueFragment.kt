/*
 * Shows a MaterialDialog built from a custom comment layout. Whenever the dialog is dismissed, it
 * posts the field's text as a RateCommentEvent on the default EventBus, so subscribers receive the
 * comment however the dialog closed.
 */
package `in`.bravebex.launcher.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import de.greenrobot.event.EventBus
import `in`.bravebex.launcher.events.RateCommentEvent
import `in`.bravebex.launchers.base.R

class CommentDialogueFragment : DialogFragment() {

    private var commentField: EditText? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            MaterialDialog.Builder(context!!).apply {
                val contentView = LayoutInflater.from(context).inflate(R.layout.layout_rate_comment, null)
                customView(contentView, true)
                cancelable(false)
                positiveText(R.string.rate_submit)

                // Kept in a field so that onDismiss can read the text after the dialog is built.
                commentField = contentView.findViewById<EditText>(R.id.comment)
            }.build()

    /**
     * Posts on every dismissal, sending an empty string if the field or its text is null. The
     * event is posted before super.onDismiss runs.
     */
    override fun onDismiss(dialog: DialogInterface?) =
            EventBus.getDefault().post(RateCommentEvent(commentField?.text?.toString() ?: ""))
                    .also { super.onDismiss(dialog) }
}
