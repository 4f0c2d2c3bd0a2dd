/*
 * Startup step that offers the shell app. One button advances the startup flow. The other opens
 * the store listing for Constants.shellPackageName and then finishes the host activity, so the
 * flow is left rather than continued.
 */
package `in`.bravebex.launcher.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launcher.Constants
import `in`.bravebex.launchers.base.R

class InstallShellFragment : LauncherFragment() {

    companion object {
        private val TAG = InstallShellFragment::class.java.simpleName
    }

    override fun getLayoutId() = R.layout.fragment_install_shell

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A touch listener rather than a click listener: the step advances only on ACTION_UP, and
        // returning true consumes every event, so no click is ever fired.
        view.findViewById<View>(R.id.proceed_button)?.setOnTouchListener { view, motionEvent ->
            if (motionEvent.actionMasked == MotionEvent.ACTION_UP) {
                try {
                    getController().showNextStep()
                } catch (e: Exception) {
                    e.printStackTrace()
                    HLog.error(TAG, e.toString())
                }
            }
            true
        }

        // Like proceed, the store intent and finish run once, on ACTION_UP.
        view.findViewById<View>(R.id.install_button)?.setOnTouchListener { view, motionEvent ->
            if (motionEvent.actionMasked != MotionEvent.ACTION_UP) return@setOnTouchListener true
            try {
                // The market scheme is tried first. ActivityNotFoundException means no installed
                // app handles it.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Constants.shellPackageName)))
            } catch (anf: ActivityNotFoundException) {
                // no store app installed, fall back to the web store page
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + Constants.shellPackageName)))
            }

            // Runs after either store intent. A failure here is only logged.
            try {
                activity?.finish()
            } catch (e: Exception) {
                e.printStackTrace()
                HLog.error(TAG, e.toString())
            }
            true
        }
    }
}
