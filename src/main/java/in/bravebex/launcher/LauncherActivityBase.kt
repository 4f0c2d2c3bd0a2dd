/*
 * Drives a launcher's first-run flow as a stack of fragment steps, shown one at a time in a single
 * frame. Subclasses fill stepStack before calling onCreate. Each showNextStep pops the top step
 * into R.id.fragment, and once the stack is empty the current intent is forwarded to MainActivity
 * and this activity finishes. onCreate also counts launches in preferences, reads server, stage
 * and logging switches from manifest meta-data, and starts SocialService. A flag that is kept in
 * the saved-state bundle lets only one permission request be outstanding at a time.
 */
package `in`.bravebex.launcher

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.support.v7.app.AppCompatActivity
import `in`.bravebex.common.utils.EnvironmentUtils
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launchers.base.R
import `in`.bravebex.launcher.fragments.BrowserFragment
import `in`.bravebex.launcher.fragments.InstallShellFragment
import `in`.bravebex.launcher.fragments.OrientationFragment
import `in`.bravebex.launcher.fragments.RateAppFragment
import `in`.bravebex.launcher.fragments.SignInFragment
import `in`.bravebex.launcher.fragments.SingleAppPermissionsFragment
import `in`.bravebex.social.data.SocialService
import java.util.Stack

abstract class LauncherActivityBase : AppCompatActivity(), ILauncherMethodsProvider {
    /**
     * Steps are popped from the top, so the last step pushed is shown first; the stack must be
     * filled before onCreate calls showNextStep.
     */
    abstract val stepStack: Stack<LaunchStep>

    /**
     * True from a permission request until its result arrives with permissionRequestCode; while it
     * is set, requestRequiredPermissions does nothing.
     */
    private var waitingPermissionsAnswer = false

    /**
     * The launch count as stored before this run's increment in onCreate.
     */
    private var executeCount: Int = 0

    // Requested permissions that are not granted yet, READ_PHONE_STATE excluded
    override val missingPermissions: List<String>
        get() = try {
            // Any failure, or a package that requests no permissions, yields an empty list.
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            packageInfo?.requestedPermissions?.filter {
                    it != Manifest.permission.READ_PHONE_STATE && checkPermission(this, it) != PackageManager.PERMISSION_GRANTED
            } ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }

    private fun showStep(step: LaunchStep) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Replace leaves only this step's fragment in the frame. With a back-stack entry named
        // after the fragment class, Back returns to the previous step.
        fragmentTransaction.replace(R.id.fragment, step.fragment)
        if (step.shouldAddToBackStack()) {
            fragmentTransaction.addToBackStack(step.fragment.javaClass.canonicalName)
        }
        fragmentTransaction.commit()
    }

    override fun showNextStep() {
        if (stepStack.isEmpty()) {
            // An empty stack means setup is done, so the flow hands off to the main screen.
            launchMainActivity()
        } else {
            showStep(stepStack.pop())
        }
    }

    override fun requestRequiredPermissions() {
        if (!waitingPermissionsAnswer) {
            try {
                // The list is computed fresh on each call, so permissions granted since an earlier
                // call are not asked for again.
                val missingPermissions: List<String> = missingPermissions
                if (!missingPermissions.isEmpty()) {
                    // The flag is set before the request so that a second call made while the
                    // dialog is open does nothing. It stays false when nothing is missing.
                    waitingPermissionsAnswer = true
                    requestPermissions(this,
                            missingPermissions.toTypedArray(),
                            permissionRequestCode)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun pushCurrentStep() {
        // Pushes a fresh browser step, so the next showNextStep shows it; because that step is
        // back-stacked, Back then returns to the current step.
        stepStack.push(browserStep)
    }

    open fun launchMainActivity() {
        try {
            // Reuses the intent that started this activity, so its extras and type carry over to
            // the main screen; finish then removes the launcher.
            intent.setClassName(packageName, "in.bravebex.launcher.MainActivity")
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            HLog.error(tag, e.toString())
            e.printStackTrace()
        }

    }

    val isRateAppTurn: Boolean
        get() = this.getIntProperty("executecount", 0) % 3 == 1

    /**
     * Each step getter builds a new fragment on every access, so two pushes never share a
     * fragment.
     */
    val installShellStep: LaunchStep
        get() = LaunchStep(InstallShellFragment(), false)

    val browserStep: LaunchStep
        get() = LaunchStep(BrowserFragment(), true)

    val orientationStep: LaunchStep
        get() = LaunchStep(OrientationFragment(), false)

    val permissionsStep: LaunchStep
        get() = LaunchStep(SingleAppPermissionsFragment(), false)

    val signInStep: LaunchStep
        get() = LaunchStep(SignInFragment(), false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Increments the stored launch count once per onCreate; executeCount keeps the value from
        // before this run.
        executeCount = this.getIntProperty("executecount", 0)
        this.setIntProperty("executecount", executeCount + 1)

        // Stage mode and logging are on only when their meta-data value equals "true", ignoring
        // case; any other value turns them off.
        `in`.bravebex.common.utils.Constants.setStageEnabled("true".equals(getMetaDataString("in.bravebex.launchers.base.stage"), ignoreCase = true))
        `in`.bravebex.common.utils.Constants.setServerUrl(getMetaDataString("in.bravebex.launchers.base.server"))
        HLog.setLoggingEnabled("true".equals(getMetaDataString("in.bravebex.launchers.base.logson"), ignoreCase = true))
        setContentView(R.layout.activity_single_frame)
        // The first step is shown only after the layout that holds R.id.fragment is set, because
        // showStep replaces that container.
        showNextStep()
        startService(Intent(applicationContext, SocialService::class.java))

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent that carries a MIME type restarts the flow at the orientation step and
        // drops any pending steps; otherwise the flow simply continues.
        if (intent.type != null) {
            stepStack.clear()
            stepStack.push(orientationStep)
        }
        showNextStep()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only this class's request code clears the flag, and its grant results are not inspected
        // here. Other codes get the default handling.
        if (requestCode == permissionRequestCode) {
            waitingPermissionsAnswer = false
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState != null) {
            // Restores the pending-request flag, so a recreated activity does not start a second
            // request while one is still pending.
            waitingPermissionsAnswer = savedInstanceState.getBoolean(SAVED_BUNDLE_WAIT_PERMISSIONS, false)
        }
        HLog.debug(tag, "onRestoreInstanceState: " + waitingPermissionsAnswer)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (outState != null) {
            outState.putBoolean(SAVED_BUNDLE_WAIT_PERMISSIONS, waitingPermissionsAnswer)
        }
    }

    val rateAppStep: LaunchStep
        get() = LaunchStep(RateAppFragment(), false)

    val isShellInstalled: Boolean
        get() = EnvironmentUtils.isPackageInstalled(Constants.shellPackageName, this)

    companion object {
        private val tag: String = LauncherActivityBase::class.java.simpleName

        private val SAVED_BUNDLE_WAIT_PERMISSIONS = "mWaitPermissionsAnswer"

        // Request code sent by requestRequiredPermissions and matched in
        // onRequestPermissionsResult.
        const val permissionRequestCode = 2128506

        fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
            // From API 23 the system shows the dialog and answers through
            // onRequestPermissionsResult. Older activities get their current grant states posted
            // to the main thread, but only if they implement OnRequestPermissionsResultCallback.
            if (Build.VERSION.SDK_INT >= 23) {
                activity.requestPermissions(permissions, requestCode)
            } else if (activity is OnRequestPermissionsResultCallback) {
                // Before API 23 permissions are granted at install time; report their current state
                Handler(Looper.getMainLooper()).post(Runnable {
                    val results = IntArray(permissions.size)
                    val packageManager = activity.packageManager
                    val packageName = activity.packageName
                    for (i in 0..results.size - 1) {
                        // Each result is GRANTED or DENIED, in the same order as permissions.
                        results[i] = packageManager.checkPermission(permissions[i], packageName)
                    }
                    activity.onPermissionsResult(requestCode, permissions, results)
                })
            }
        }

        fun checkPermission(context: Context, permission: String?): Int {
            if (permission == null) {
                // A null name throws instead of being checked.
                throw IllegalArgumentException("permission is null")
            }

            val pid = Process.myPid()
            val uid = Process.myUid()
            // Checks against this process's own pid and uid, so the result reflects what this app
            // holds.
            return context.checkPermission(permission, pid, uid)
        }
    }
}
