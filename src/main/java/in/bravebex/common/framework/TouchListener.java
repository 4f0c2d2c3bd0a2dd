/*
 * Declares the callback that reports a pointer's action, pressure and position, together with the
 * control it hit, which may be null.
 */
package in.bravebex.common.framework;

import android.support.annotation.Nullable;

import in.bravebex.common.controls.Control;

public interface TouchListener
{
    void dispatch(int pointerId, int action, float pressure, float x, float y, @Nullable Control sender);

}
