package `in`.bravebex.launcher

import android.content.Intent
import android.os.Bundle
import com.flurry.android.FlurryAgent
import `in`.bravebex.common.framework.SceneActivity
import `in`.bravebex.common.framework.SoundManager
import `in`.bravebex.market.data.MarketService
import `in`.bravebex.market.scenes.MarketScene

open class MainActivity : SceneActivity(FakeTrackerImplementation()) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val home = MarketScene(sceneManager, resourcesManager, soundManager)
        home.setHomeVisible(false)

        sceneManager.show(home)

        (soundManager as SoundManager).addSound("click.mp3")
        (soundManager as SoundManager).addSound("click2.mp3")
        (soundManager as SoundManager).addSound("camera_click.ogg")
        (soundManager as SoundManager).load(this)

        startService(Intent(applicationContext, MarketService::class.java))
    }

    override fun onStart() {
        super.onStart()
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key))
    }

    override fun onStop() {
        FlurryAgent.onEndSession(this)
        super.onStop()
    }
}
