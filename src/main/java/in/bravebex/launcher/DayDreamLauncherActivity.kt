/*
 * Daydream variant of the launcher. It runs the same setup steps as MarketLauncherActivity, but
 * when they run out it forwards the current intent to DayDreamMainActivity and then finishes.
 */
package `in`.bravebex.launcher

import `in`.bravebex.common.utils.HLog

class DayDreamLauncherActivity : MarketLauncherActivity() {
    companion object {
        private const val TAG = "DayDreamLauncherActivity"
    }

    override fun launchMainActivity() {
        try {
            intent.setClassName(packageName, "in.bravebex.launcher.DayDreamMainActivity")
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            HLog.error(TAG, e.toString())
            e.printStackTrace()
        }

    }
}
