/*
 * Drives the sign-in step through the default EventBus. On each start it registers as a sticky
 * subscriber. While not signed in, it posts a login request of type 0 with userId "me", and it
 * retries every second on a Handler until some subscriber for SocialRequestEvent exists. A
 * SocialAuthEvent of success moves to the next step; any other type switches between a progress
 * layout and a sign-in layout, and the sign-in layout is shown only on failure. The sign-in button
 * pushes the current step before advancing, while skip only advances.
 */
package `in`.bravebex.launcher.fragments

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import de.greenrobot.event.EventBus
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launchers.base.R
import `in`.bravebex.social.events.SocialAuthEvent
import `in`.bravebex.social.events.SocialRequestEvent

class SignInFragment : LauncherFragment() {
    companion object {
        private val logTag = SignInFragment::class.java.simpleName
    }

    private val eventBus: EventBus
    private var authState: Int = 0
    private val handler = Handler()

    init {
        eventBus = EventBus.getDefault()
        // TYPE_DEFAULT is neither success nor failure, so the progress layout shows until an
        // answer arrives.
        authState = SocialAuthEvent.TYPE_DEFAULT
    }

    fun onEventMainThread(event: SocialAuthEvent) {
        authState = event.type

        if (authState == SocialAuthEvent.TYPE_SUCCESS) {
            // one sign-in moves the steps on once: a second answer to it is not taken
            eventBus.unregister(this)
            runSkipAction()
        } else {
            updateVisibility()
        }
    }

    override fun onStart() {
        super.onStart()

        try {
            if (!eventBus.isRegistered(this)) {
                // Sticky registration delivers the last SocialAuthEvent posted as sticky, so a
                // result posted before this start is seen at once.
                eventBus.registerSticky(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(logTag, e.toString())
        }

        // authState keeps its value across stop and start, so after a success no further requests
        // are sent.
        if (authState != SocialAuthEvent.TYPE_SUCCESS) {
            postSignInRequest(null)
        }

        updateVisibility()
    }

    override fun onStop() {
        // onStart asks again while not signed in
        handler.removeCallbacksAndMessages(null)
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(logTag, e.toString())
        }

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.signin_button)?.setOnClickListener {
            try {
                // Unlike skip, this pushes the current step on the controller before moving on.
                getController().pushCurrentStep()
                getController().showNextStep()
            } catch (e: Exception) {
                e.printStackTrace()
                HLog.error(logTag, e.toString())
            }
        }
        view.findViewById<View>(R.id.startup_skip)?.setOnClickListener { runSkipAction() }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_signin
    }

    private fun postSignInRequest(token: String?) {
        // With no subscriber, the request is tried again after 1000 ms, then after another 1000
        // ms, and so on, until a subscriber registers or onStop clears the handler.
        if (!eventBus.hasSubscriberForEvent(SocialRequestEvent::class.java)) {
            // nobody handles requests yet, try again later
            handler.postDelayed({
                try {
                    postSignInRequest(token)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 1000)
        } else {
            // Bundle(1) only sets the starting capacity; with a token present, the bundle holds
            // two entries.
            val loginBundle = Bundle(1).apply {
                if (!TextUtils.isEmpty(token)) {
                    putString("token", token)
                }
                putString("userId", "me")
            }
            eventBus.post(SocialRequestEvent(0, loginBundle))
        }
    }

    private fun runSkipAction() {
        try {
            getController().showNextStep()
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(logTag, e.toString())
        }
    }

    private fun updateVisibility() {
        // When view is null, both layouts are left untouched. Otherwise exactly one of the two
        // layouts is visible.
        with(view) {
            this?.apply {
                findViewById<View>(R.id.signinLayout)?.visibility = if (authState == SocialAuthEvent.TYPE_FAILURE) View.VISIBLE else View.GONE
                findViewById<View>(R.id.progressLayout)?.visibility = if (authState != SocialAuthEvent.TYPE_FAILURE) View.VISIBLE else View.GONE
            }
        }
    }
}
