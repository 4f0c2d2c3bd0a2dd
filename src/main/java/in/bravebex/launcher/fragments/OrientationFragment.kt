/*
 * Startup step meant for portrait use. Whenever the fragment resumes or its configuration changes,
 * any orientation other than portrait advances the startup flow at once. Its buttons let the user
 * advance manually or open a forum page in a browser. Every action logs and swallows exceptions,
 * so a failing listener or a missing browser leaves the screen as it is.
 */
package `in`.bravebex.launcher.fragments

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launchers.base.R

class OrientationFragment : LauncherFragment() {

    companion object {
        private val TAG = OrientationFragment::class.java.simpleName
    }

    /**
     * Can run more than once for the same step, for example once from onResume and again from
     * onConfigurationChanged.
     */
    private fun skipStartup() {
        try {
            getController().showNextStep()
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }
    }

    private fun openForum() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/")))
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }
    }

    private fun skipIfLandscape() {
        try {
            // ORIENTATION_LANDSCAPE and ORIENTATION_UNDEFINED both count as not portrait and
            // trigger the skip.
            if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                skipStartup()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }
    }

    override fun getLayoutId() = R.layout.fragment_orientation

    /**
     * Android calls this only when the activity handles the change itself. Otherwise the recreated
     * fragment checks the new orientation in onResume.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        skipIfLandscape()
    }

    override fun onResume() {
        super.onResume()
        skipIfLandscape()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // a missing button runs its action right away
        view.findViewById<View>(R.id.startup_skip)?.setOnClickListener { view ->
            skipStartup()
        } ?: skipStartup()

        // Two ids lead to the same forum action. Each one that is missing from the layout opens
        // the forum immediately, so a layout lacking both opens it twice.
        view.findViewById<View>(R.id.startup_forum)?.setOnClickListener { view ->
            openForum()
        } ?: openForum()

        view.findViewById<View>(R.id.startup_forum_btn)?.setOnClickListener { view ->
            openForum()
        } ?: openForum()
    }
}
