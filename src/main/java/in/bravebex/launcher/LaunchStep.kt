/*
 * Pairs a setup fragment with whether showing it should add a back-stack entry.
 */
package `in`.bravebex.launcher

import android.support.v4.app.Fragment

class LaunchStep(val fragment: Fragment, private val addToBackStack: Boolean) {

    fun shouldAddToBackStack(): Boolean {
        return addToBackStack
    }
}
