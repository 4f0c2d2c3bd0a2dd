/*
 * Builds the market launcher's step stack before the base onCreate shows the first step. Steps pop
 * in reverse push order. A full run therefore shows permissions, shell install, sign-in, the
 * optional rate-app step and finally orientation.
 */
package `in`.bravebex.launcher

import android.os.Bundle
import java.util.Stack

open class MarketLauncherActivity : LauncherActivityBase() {
    private val steps = Stack<LaunchStep>()

    override val stepStack: Stack<LaunchStep>
        get() = steps

    override fun onCreate(savedInstanceState: Bundle?) {
        steps.push(orientationStep)
        if (isRateAppTurn) {
            steps.push(rateAppStep)
        }
        steps.push(signInStep)
        if (!isShellInstalled) {
            steps.push(installShellStep)
        }
        if (!missingPermissions.isEmpty()) {
            steps.push(permissionsStep)
        }
        super.onCreate(savedInstanceState)
    }
}
