/*
 * Runs the launcher as a user would and prints progress instead of asserting. It builds
 * MarketLauncherActivity from a home-screen intent, then loops: each round starts the requested
 * services, runs the main looper for half a simulated second, prints the current step and takes
 * the one action that step offers. The loop ends once the launcher starts an activity named by
 * component. That intent then builds MainActivity, which runs for three simulated seconds before
 * the scene manager's private current scene is read by reflection and printed.
 */
package in.bravebex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneActivity;
import in.bravebex.common.framework.SceneManager;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program under Robolectric, its host here: MarketLauncherActivity as Android launches it, through its
 * set-up steps (the user grants the permission, proceeds without the shell, skips sign-in and rating, turns the phone
 * to landscape) into MainActivity, and prints where the user is. Needs stubs/server.py on port 8765.
 * Not part of the test run: mvn -B test -Dtest=RunProgram
 */
@RunWith(RobolectricTestRunner.class)
public class RunProgram {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MarketLauncherActivity.class.getName());
        // An explicit home-screen intent, as Android sends when the user opens the app.
        ActivityController<MarketLauncherActivity> launcher = Robolectric.buildActivity(MarketLauncherActivity.class, launch).setup();
        MarketLauncherActivity a = launcher.get();
        Intent next;
        // Started intents with no component are popped and passed over; only an explicit activity
        // start ends the loop.
        while ((next = shadowOf(a).getNextStartedActivity()) == null || next.getComponent() == null) {
            startServices();
            idle(500);
            Fragment step = a.getSupportFragmentManager().findFragmentById(R.id.fragment);
            System.out.println("Launcher step: " + step.getClass().getSimpleName());
            // An open dialog is dealt with first by pressing its negative button, before any view
            // behind it.
            if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()) {
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
            } else if (a.findViewById(R.id.request_button) != null) {
                a.findViewById(R.id.request_button).performClick();
                // Grants exactly what was just requested; pause and resume is when the step checks
                // again.
                shadowOf(app).grantPermissions(shadowOf(a).getLastRequestedPermission().requestedPermissions);
                launcher.pause().resume();
            } else if (a.findViewById(R.id.proceed_button) != null) {
                View proceed = a.findViewById(R.id.proceed_button);
                // A press and release pair, as a finger would make on the proceed button.
                proceed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                proceed.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 1, 1, 0));
            } else if (a.findViewById(R.id.startup_forum) != null) {
                // The forum view marks the orientation step, which moves on when the screen turns
                // to landscape.
                RuntimeEnvironment.setQualifiers("+land");
                launcher.configurationChange(app.getResources().getConfiguration());
            } else if (a.findViewById(R.id.startup_skip) != null && a.findViewById(R.id.startup_skip).isShown()) {
                a.findViewById(R.id.startup_skip).performClick();
            }
        }
        System.out.println("Started: " + next.getComponent().getShortClassName());
        // Built from the launcher's own intent, so MainActivity receives what the launcher put in
        // it.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        startServices();
        idle(3000);
        // currentScene is private to SceneManager, so it is made accessible to read it.
        Field current = SceneManager.class.getDeclaredField("currentScene");
        current.setAccessible(true);
        Scene scene = (Scene) current.get(((SceneActivity) main).getSceneManager());
        System.out.println("In " + main.getClass().getSimpleName() + ", looking at " + scene.getClass().getSimpleName()
                + (scene.hasDialogue() ? " with a dialogue over it" : ""));
    }

    /** Android starts the services asked for; Robolectric leaves that to its host. */
    private void startServices() throws Exception {
        Intent intent;
        // Drains every recorded start. Each one gets a fresh service instance, and asSubclass
        // throws if the named class is not a Service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Advances the looper in 50 ms simulated steps with 10 ms real sleeps between them; idle(500)
     * makes 10 rounds and about 100 ms of real time.
     */
    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
