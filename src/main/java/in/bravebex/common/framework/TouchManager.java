/*
 * Turns raw pointer events into TouchInfo records for the current scene, keeping one record per
 * pointer slot from a press until its release. onTouch forwards each record to the scene. When the
 * scene does not consume a cursor release on the control that was pressed, it dispatches a click
 * and posts a VibrationEvent on the default EventBus if the click was handled. SceneManager calls
 * clearTouches whenever its top scene changes, which drops any held press.
 */
package in.bravebex.common.framework;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.events.VibrationEvent;

import java.util.Arrays;

class TouchManager implements TouchListener
{
    static final int ACTION_DOWN = 1;
    private static final int ACTION_MOVE = 2;
    static final int ACTION_UP = 3;
    static final int CURSOR_POINTER_ID = 1;

    private EventBus eventBus = EventBus.getDefault();
    @NonNull
    private final SceneManager sceneManager;

    @NonNull
    private final TouchInfo[] touchInfos;

    TouchManager(@NonNull final SceneManager sceneManager)
    {
        this.sceneManager = sceneManager;

        // Seven slots indexed directly by pointer id, so ids must lie in 0..6.
        touchInfos = new TouchInfo[7];
        Arrays.fill(touchInfos, null);
    }

    /**
     * A press on an empty slot starts a record. A press on an occupied slot is reported as a move
     * that keeps the original control and carries the first press time in pressTime; for example,
     * presses at 100 and 150 give eventTime 150 and pressTime 100. A release reuses the stored
     * control, or null without one, and empties the slot. Other actions, including ACTION_MOVE,
     * return null and change nothing.
     */
    @Nullable
    private TouchInfo updateTouchInfo(final int pointerIndex, final int touchAction, final float pressure, final float offsetX, final float offsetY, @Nullable final Control control)
    {
        final TouchInfo touchInfo = touchInfos[pointerIndex];
        final TouchInfo newTouchInfo;

        switch (touchAction) {
            case ACTION_DOWN:
                final long startTimeDown = System.currentTimeMillis();
                if(touchInfo == null) {
                    newTouchInfo = new TouchInfo(pointerIndex, ACTION_DOWN, pressure, offsetX, offsetY, startTimeDown, startTimeDown, control);
                } else {
                    newTouchInfo = new TouchInfo(pointerIndex, ACTION_MOVE, pressure, offsetX, offsetY, startTimeDown, touchInfo.getPressTime(), touchInfo.getControl());
                }
                break;
            case ACTION_UP:
                final long startTimeUp = System.currentTimeMillis();
                if(touchInfo == null) {
                    newTouchInfo = new TouchInfo(pointerIndex, ACTION_UP, pressure, offsetX, offsetY, startTimeUp, startTimeUp, null);
                } else {
                    newTouchInfo = new TouchInfo(pointerIndex, ACTION_UP, pressure, offsetX, offsetY, startTimeUp, touchInfo.getPressTime(), touchInfo.getControl());
                }
                break;
            default:
                newTouchInfo = null;
                break;
        }

        if(newTouchInfo != null) {
            touchInfos[pointerIndex] = touchAction == ACTION_UP ? null : newTouchInfo;
        }

        return newTouchInfo;
    }

    void clearTouches() {
        Arrays.fill(touchInfos, null);
    }

    @Override
    public void dispatch(final int pointerId, final int action, final float pressure, final float offsetX, final float offsetY, @Nullable final Control sender) {
        final Scene scene = sceneManager.getCurrentScene();
        if(scene != null) {
            final TouchInfo touchInfo = updateTouchInfo(pointerId, action, pressure, offsetX, offsetY, sender);

            if(touchInfo != null && !scene.onTouch(touchInfo, sender)) {
                // Example: a press on control B followed by a release on B gives a click, but a
                // release on C does not, because the stored control differs from sender.
                if(touchInfo.getPointerIndex() == CURSOR_POINTER_ID
                        && touchInfo.getAction() == ACTION_UP
                        && touchInfo.getControl() == sender
                        && scene.dispatchClick(sender))
                {
                    eventBus.post(new VibrationEvent());
                }
            }
        }
    }
}
