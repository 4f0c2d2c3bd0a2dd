/*
 * Shows a rating dialog with a star bar that back presses and outside taps cannot close. When the
 * user taps the stars, the value is rounded into rating and the dialog dismisses itself. Every
 * dismissal posts a RateAppEvent with the current rating to the default EventBus, so closing
 * without a tap sends -1.
 */
package `in`.bravebex.launcher.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatRatingBar
import android.view.LayoutInflater
import android.view.View
import android.widget.RatingBar
import com.afollestad.materialdialogs.MaterialDialog
import de.greenrobot.event.EventBus
import `in`.bravebex.launcher.events.RateAppEvent
import `in`.bravebex.launchers.base.R

class RateDialogueFragment : DialogFragment() {
    private var rating: Int = 0

    init {
        // -1 is the value RateAppFragment receives when the dialog closes before any star is
        // tapped.
        rating = -1
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialDialog.Builder(context!!)
        builder.title(R.string.rate_title)

        val layout = LayoutInflater.from(context).inflate(R.layout.layout_rateapp, null)
        builder.customView(layout, false)
        builder.cancelable(false)
        builder.negativeText(R.string.rate_cancel)

        (layout.findViewById<View>(R.id.ratingBar) as? AppCompatRatingBar)?.setOnRatingBarChangeListener({ ratingBar: RatingBar, value: Float, fromUser: Boolean ->
            if (fromUser) {
                // round the star value to the nearest whole number
                rating = (value + 0.5f).toInt()
                // For example, 3.7 stars becomes 4.2 and then 4; the dismissal then reaches
                // onDismiss, which sends it.
                dismiss()
            }
        })

        return builder.build()
    }

    override fun onDismiss(dialogInterface: DialogInterface?) {
        // The event reaches RateAppFragment only while it is registered, between its onStart and
        // onStop.
        EventBus.getDefault().post(RateAppEvent(rating))
        super.onDismiss(dialogInterface)
    }
}
