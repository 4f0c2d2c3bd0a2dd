/*
 * A MainActivity that switches on daydream mode right after the base setup.
 */
package `in`.bravebex.launcher

import android.os.Bundle

class DayDreamMainActivity : MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setDaydreamMode(true)
    }
}
