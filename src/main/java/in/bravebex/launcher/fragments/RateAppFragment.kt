/*
 * Runs the rating step. On first creation it shows a rating dialog and receives the chosen rating
 * as a RateAppEvent over the default EventBus. A rating above 3 posts a social request, stores -1
 * under "executecount" and opens the app's store page. A rating from 0 to 3 opens a comment
 * dialog, whose RateCommentEvent posts the rating with any message. Every path ends with the
 * controller's showNextStep. The bus subscription lasts from onStart to onStop, and the rating
 * survives recreation under the saved-state key "mRate".
 */
package `in`.bravebex.launcher.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import de.greenrobot.event.EventBus
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launcher.events.RateAppEvent
import `in`.bravebex.launcher.events.RateCommentEvent
import `in`.bravebex.launchers.base.R
import `in`.bravebex.social.events.SocialRequestEvent

class RateAppFragment : LauncherFragment() {
    companion object {
        private val logTag = RateAppFragment::class.java.simpleName
    }

    private val eventBus: EventBus
    private var rating: Int = 0

    init {
        eventBus = EventBus.getDefault()
        // -1 means no rating was chosen. RateDialogueFragment sends -1 when it closes without a
        // star tap, and that value skips both branches in onEventMainThread and only advances the
        // step.
        rating = -1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.startup_skip)?.setOnClickListener { runRateAction() }
        // a rebuilt screen gets its open dialog back from the fragment manager
        if (savedInstanceState == null) RateDialogueFragment().show(fragmentManager, "rateapp")
    }

    /**
     * Brings back the rating stored in onSaveInstanceState, so a comment sent after recreation
     * still carries it; a missing key gives -1.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            rating = savedInstanceState.getInt("mRate", -1)
        }

        super.onViewStateRestored(savedInstanceState)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_rateapp
    }

    /**
     * Writes one int into the app's private preference file, named after the package name plus
     * "_preference". apply saves without waiting, and any failure is only printed.
     */
    fun setProperty(tag: String, value: Int) {
        try {
            val prefs = context!!.getSharedPreferences(context!!.packageName + "_preference", Context.MODE_PRIVATE)
            prefs.edit().putInt(tag, value).apply()
            HLog.debug(logTag, "setProperty: $value  $tag")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun onEventMainThread(event: RateAppEvent) {
        rating = event.getRating()

        var ratingThresholdIsReached = false
        // A rating of 4 or 5 takes this branch. A rating of 0 to 3 shows the comment dialog and
        // returns, which leaves the step change to the comment handler.
        if (rating > 3) {
            val commentBundle = Bundle()
            commentBundle.putInt("rating", rating)
            eventBus.post(SocialRequestEvent(9, commentBundle))
            setProperty("executecount", -1)
            ratingThresholdIsReached = true
        } else if (rating >= 0) {
            CommentDialogueFragment().show(fragmentManager, "rateapp")
            return
        }

        // Reached for ratings above 3 and for negative ratings, that is, when the dialog closed
        // without a star.
        runRateAction()

        if (ratingThresholdIsReached) {
            try {
                // If no app handles the market scheme, the ActivityNotFoundException branch opens
                // the web store page instead. NEW_TASK lets either intent start from a plain
                // context.
                context!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context!!.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                context!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context!!.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }

        }
    }

    /**
     * Handles the answer from the comment dialog. The request always carries the stored rating and
     * carries the message only when the text is non-empty; the toast appears only in that case.
     */
    fun onEventMainThread(event: RateCommentEvent) {
        try {
            val commentBundle = Bundle()
            commentBundle.putInt("rating", rating)
            var comment = ""
            var commentReceived = false
            if (!TextUtils.isEmpty(event.getMessage())) {
                comment = event.getMessage()
                commentBundle.putString("message", comment)
                commentReceived = true
            }
            eventBus.post(SocialRequestEvent(9, commentBundle))
            setProperty("executecount", -1)

            getController().showNextStep()

            if (commentReceived) {
                Toast.makeText(context, R.string.rate_feedback_received, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(logTag, e.toString())
        }

    }

    private fun runRateAction() {
        try {
            getController().showNextStep()
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(logTag, e.toString())
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("mRate", rating)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        try {
            // The isRegistered check keeps a repeated onStart from registering the same subscriber
            // twice; failures are swallowed.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this)
            }
        } catch (e: Exception) {
        }

    }

    /**
     * After unregistering, events posted while the fragment is stopped, such as a dialog
     * dismissal, do not reach it.
     */
    override fun onStop() {
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        } catch (e: Exception) {
        }

        super.onStop()
    }
}
