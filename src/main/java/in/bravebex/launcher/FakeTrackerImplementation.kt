/*
 * An IActionTracker that sends nothing anywhere: each tracked action is written to the info log as
 * one text block listing every bundle key and value.
 */
package `in`.bravebex.launcher

import android.os.Bundle
import `in`.bravebex.common.logging.IActionTracker
import `in`.bravebex.common.utils.HLog

class FakeTrackerImplementation : IActionTracker {
    private val bundleLog = StringBuilder()

    override fun trackAction(tag: String, extras: Bundle) {
        // The builder is reused across calls, so it is cleared first.
        bundleLog.setLength(0)
        bundleLog.append("Bundle Debug\n")
        for (key in extras.keySet()) {
            bundleLog.append(key).append(" = \"").append(extras.get(key)).append("\"\n")
        }
        HLog.info(tag, bundleLog.toString())
    }
}
