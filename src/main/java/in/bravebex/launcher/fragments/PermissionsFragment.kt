/*
 * Shows the permission step of a step-by-step flow. One button opens the privacy policy in a
 * viewer, and another asks the controller to request the required permissions. Each time the
 * screen resumes, it checks the controller's missing permissions and either moves to the next step
 * or shows the request button. Errors from the controller are logged and not rethrown.
 */
package `in`.bravebex.launcher.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launchers.base.R

open class PermissionsFragment : LauncherFragment() {
    companion object {
        private val logTag = PermissionsFragment::class.java.simpleName
    }

    private var requestButton: View? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.policy_button)?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://launcher.example/privacy-policy.html")))
        }

        requestButton = view.findViewById(R.id.request_button)
        requestButton?.setOnClickListener {
            try {
                getController().requestRequiredPermissions()
            } catch (e: Exception) {
                e.printStackTrace()
                HLog.error(logTag, e.toString())
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so returning from the system permission prompt checks the
        // list again; with nothing missing, the flow advances without a tap.
        refreshPermissionState()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_permissions
    }

    private fun refreshPermissionState() {
        // view is null before the view exists and after it is destroyed, and then nothing is
        // checked.
        view?.apply {
            try {
                if (getController().missingPermissions.isEmpty()) {
                    getController().showNextStep()
                } else {
                    requestButton!!.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
                HLog.error(logTag, e.toString())
            }
        }
    }
}
