/*
 * Owns the engine's objects for one activity: the scene manager is built in the constructor, and
 * the resources, sounds, view, magnet sensor and orientation listener are built in onCreate. The
 * lifecycle methods start and stop them in a fixed order. The optional controller manager can be
 * swapped at any time through setDaydreamMode. Engine events arrive through EventBus. Handlers
 * named onEventMainThread run on the main thread, while plain onEvent handlers run on the thread
 * that posted.
 */
package in.bravebex.common.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.google.vr.sdk.base.GvrView;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.CrashaliticsEvent;
import in.bravebex.common.events.MagnetEvent;
import in.bravebex.common.events.OrientationListenerEvent;
import in.bravebex.common.events.SpeechCommandEvent;
import in.bravebex.common.events.SpeechResultEvent;
import in.bravebex.common.events.VibrationEvent;
import in.bravebex.common.logging.IActionTracker;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;

/**
 * An activity that shows the SceneManager's scenes in a GvrView. It runs the scene manager, the
 * view, the magnet trigger, the sounds and (in Daydream mode) the controller with the activity's
 * life, turns screen taps, the back key and the magnet into trigger presses, and serves the
 * engine's events: vibration, speech recognition, the orientation listener and crash reports.
 */
public class SceneActivity extends Activity {
    private static final String TAG = SceneActivity.class.getSimpleName();

    /**
     * Built with the tracker in the constructor, so getSceneManager works before onCreate;
     * getResourcesManager and getSoundManager return null until onCreate has run.
     */
    private final SceneManager sceneManager;
    private ResourcesManager resourcesManager;
    private SoundManager soundManager;
    private GvrView gvrView;
    private MagnetSensor magnetSensor;
    private ControllerEventsManager controllerEventsManager;
    private SpeechRecognizer speechRecognizer;
    private OrientationEventListener orientationListener;
    /**
     * True only between onResume and onPause, so setDaydreamMode starts a new controller manager
     * only while the activity runs; otherwise onResume starts it later.
     */
    private boolean resumed = false;

    public SceneActivity(IActionTracker actionTracker) {
        sceneManager = new SceneManager(actionTracker);
    }

    public SceneManager getSceneManager() {
        return sceneManager;
    }

    public ResourcesManager getResourcesManager() {
        return resourcesManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * Stops any current controller manager before dropping it and hands the new one to the scene
     * manager, or null when Daydream mode is off. For example, a call while paused only installs
     * the manager; it is started at the next onResume.
     */
    public void setDaydreamMode(boolean enabled) {
        if (controllerEventsManager != null) {
            controllerEventsManager.stop();
        }
        controllerEventsManager = enabled ? new ControllerEventsManager(this) : null;
        sceneManager.setControllerEventsManager(controllerEventsManager);
        if (controllerEventsManager != null && resumed) {
            controllerEventsManager.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        resourcesManager = new ResourcesManager(this);
        soundManager = new SoundManager();
        // the cursor, built with the GL surface, needs the resources manager
        sceneManager.setResourcesManager(resourcesManager);

        gvrView = new GvrView(this);
        // The scene manager is the view's renderer, so it draws each frame.
        gvrView.setRenderer(sceneManager);
        setContentView(gvrView);

        magnetSensor = new MagnetSensor(this);
        // This listener only logs each orientation; OrientationListenerEvent turns it on and off.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                HLog.debug(TAG, "onOrientationChanged: " + orientation);
            }
        };
        // From here until onDestroy, the onEvent and onEventMainThread methods below receive
        // posted events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        gvrView.onResume();
        sceneManager.resume();
        magnetSensor.start();
        soundManager.resumeAll();
        if (controllerEventsManager != null) {
            controllerEventsManager.start();
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so a setDaydreamMode call during the pause cannot start a controller.
        resumed = false;
        sceneManager.pause();
        gvrView.onPause();
        magnetSensor.stop();
        soundManager.pauseAll();
        if (controllerEventsManager != null) {
            controllerEventsManager.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering comes first, so no event reaches the objects released below.
        EventBus.getDefault().unregister(this);
        orientationListener.disable();
        destroySpeechRecognizer();
        gvrView.shutdown();
        sceneManager.removeAllScenes();
        soundManager.release();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A finger down becomes a trigger press, and an up or cancel becomes a release. Both are
        // consumed. Moves and extra pointers take the default path.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sceneManager.onTouchedScreen(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                sceneManager.onTouchedScreen(false);
                return true;
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onBackPressed() {
        // The scenes get the back key first; the activity's default handling runs only when
        // handleBack returns false.
        if (!sceneManager.handleBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Runs on the posting thread and vibrates for 30 ms, if the device has a vibrator.
     */
    public void onEvent(VibrationEvent event) {
        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(30);
        }
    }

    /**
     * The magnet acts as back, but unlike the back key it never falls through to the activity's
     * default handling.
     */
    public void onEventMainThread(MagnetEvent event) {
        sceneManager.handleBack();
    }

    public void onEventMainThread(OrientationListenerEvent event) {
        if (event.isEnabled()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    /**
     * Reports go to HLog.error, which logs even when logging is off.
     */
    public void onEvent(CrashaliticsEvent event) {
        HLog.error(TAG, event.getMessage());
    }

    /**
     * Android's recognizer must be used on the main thread. Command 0 replaces any old recognizer,
     * so there is at most one. Command 1 drops it. Command 2 starts free-form listening with
     * partial results, but only after a 0; any other number is ignored.
     */
    public void onEventMainThread(SpeechCommandEvent event) {
        switch (event.getCommand()) {
            case 0:
                destroySpeechRecognizer();
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechRecognizer.setRecognitionListener(new SpeechListener());
                break;
            case 1:
                destroySpeechRecognizer();
                break;
            case 2:
                if (speechRecognizer != null) {
                    final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    speechRecognizer.startListening(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Can be called when there is no recognizer. Nulling the field makes a later command 2 do
     * nothing.
     */
    private void destroySpeechRecognizer() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    /** Posts what is heard: partial results, then the final text ("" when nothing was heard). */
    private static class SpeechListener implements RecognitionListener {
        private static String firstResult(Bundle results) {
            // A null bundle or a missing or empty candidate list gives "", otherwise the first
            // candidate.
            final ArrayList<String> texts = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            return texts == null || texts.isEmpty() ? "" : texts.get(0);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            EventBus.getDefault().post(new SpeechResultEvent(firstResult(partialResults), false));
        }

        @Override
        public void onResults(Bundle results) {
            EventBus.getDefault().post(new SpeechResultEvent(firstResult(results), true));
        }

        @Override
        public void onError(int error) {
            // Any error ends the session with an empty final result, the same as when nothing was
            // heard.
            EventBus.getDefault().post(new SpeechResultEvent("", true));
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
