/*
 * Relays media-button broadcasts onto the default EventBus. An intent with no action or no
 * KeyEvent extra is dropped; otherwise the intent action and the key action are posted together as
 * a HeadphoneButtonEvent.
 */
package `in`.bravebex.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import de.greenrobot.event.EventBus
import `in`.bravebex.launcher.events.HeadphoneButtonEvent

class ClickOnHeadphoneButtonBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        val event: KeyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) ?: return

        EventBus.getDefault().post(HeadphoneButtonEvent(action, event.action))
    }
}
