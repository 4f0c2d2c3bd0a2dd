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
        if (!isShellInstalled) {
            steps.push(installShellStep)
        }
        super.onCreate(savedInstanceState)
    }
}
