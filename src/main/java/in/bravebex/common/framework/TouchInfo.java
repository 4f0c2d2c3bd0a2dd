/*
 * Holds an immutable snapshot of one pointer's touch, built by TouchManager: action, pointer slot,
 * pressure, position, the pressed control and two timestamps.
 */
package in.bravebex.common.framework;

import android.support.annotation.Nullable;

import in.bravebex.common.controls.Control;

public class TouchInfo
{
    private final int action;
    /**
     * eventTime is the time of this event; as set by TouchManager, pressTime stays at the time of
     * the gesture's first press.
     */
    private final long eventTime;
    private final long pressTime;
    private final Control control;
    private final int pointerIndex;
    private float pressure = 0;
    private float offsetX = 0;
    private float offsetY = 0;

    public TouchInfo(final int pointerIndex, final int action, final float pressure, final float x, final float y, final long eventTime, final long pressTime, @Nullable final Control control)
    {
        this.pointerIndex = pointerIndex;
        this.action = action;
        this.eventTime = eventTime;
        this.pressTime = pressTime;
        this.control = control;

        this.pressure = pressure;
        this.offsetX = x;
        this.offsetY = y;
    }

    public long getEventTime() {
        return eventTime;
    }

    public long getPressTime() {
        return pressTime;
    }

    public int getAction() {
        return action;
    }

    public int getPointerIndex() {
        return pointerIndex;
    }

    public Control getControl() {
        return control;
    }

    public float getPressure() {
        return pressure;
    }
}
