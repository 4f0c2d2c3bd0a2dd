/*
 * Main screen. On creation it sets the server URL from manifest meta-data, shows a MarketScene
 * after calling setHomeVisible(false), preloads three click sounds and starts MarketService.
 * Headphone button events are mapped to screen touches, and a Flurry analytics session spans each
 * start-to-stop cycle.
 */
package `in`.bravebex.launcher

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.flurry.android.FlurryAgent
import `in`.bravebex.common.framework.SceneActivity
import `in`.bravebex.common.utils.Constants
import `in`.bravebex.launcher.events.HeadphoneButtonEvent
import `in`.bravebex.market.data.MarketService
import `in`.bravebex.market.scenes.MarketScene

/**
 * Passes the logging-only tracker, so tracked actions go to the info log.
 */
open class MainActivity : SceneActivity(FakeTrackerImplementation()) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setServerUrl(getMetaDataString("in.bravebex.launchers.base.server"))

        val home = MarketScene(sceneManager, resourcesManager, soundManager)
        home.setHomeVisible(false)

        sceneManager.showScene(home)

        soundManager.addSound("click.mp3")
        soundManager.addSound("click2.mp3")
        soundManager.addSound("camera_click.ogg")
        // Registers the three sounds first, then loads them together.
        soundManager.loadSounds(this)

        startService(Intent(applicationContext, MarketService::class.java))
    }

    fun onEvent(event: HeadphoneButtonEvent) {
        // Passes true for ACTION_DOWN and false for any other key action, such as ACTION_UP.
        sceneManager.onTouchedScreen(event.keyAction == KeyEvent.ACTION_DOWN)
    }

    override fun onStart() {
        super.onStart()
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key))
    }

    override fun onStop() {
        // The session ends before super.onStop, which mirrors onStart, where it opens after
        // super.onStart.
        FlurryAgent.onEndSession(this)
        super.onStop()
    }
}
